package com.norsato.util;

/**
 * The unknown offset. Its default constructor gives -4096 minutes, and it prints as "-".
 */
final class NoOffset extends TimeOffset {

    @Override
    public String toString() {
        return "-";
    }

}
