package com.calteto.dangdut.indonesia.full.streaming;

/**
 * How the podcast player plays an item. The radio screens only use STREAM (play from the network).
 */
public enum PlayerType {
    STREAM
}
