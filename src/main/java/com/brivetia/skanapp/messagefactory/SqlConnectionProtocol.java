/*
 * The values are powers of two, so a mask ORs them, e.g. Tcp|NamedPipes is 3; there is no lookup
 * from a code back to a constant.
 */
package com.brivetia.skanapp.messagefactory;

/**
 * Protocols a SQL instance accepts; the values are bits of one mask.
 */
public enum SqlConnectionProtocol {
    Tcp(1),
    NamedPipes(2),
    VIA(4);

    private final int value;

    SqlConnectionProtocol(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
