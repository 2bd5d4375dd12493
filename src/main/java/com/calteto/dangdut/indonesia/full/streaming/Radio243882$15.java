/*
 * Loader callback for one audio item: a result is handed to the radio along with that item, and an
 * error keeps its text in lastBadHtml only when the code is -3 or -1.
 */
package com.calteto.dangdut.indonesia.full.streaming;

final class Radio243882$15
 implements Loader.LoaderListener
{

    Radio243882$15(Radio243882 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Radio243882.access$3100(radio, item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final Radio243882 radio;
    final AudioItem item;
}
