/*
 * Holds one character and two boolean flags, fixed at construction because only getters are
 * exposed.
 */
package PrivoRa;

class CharSetting {

    private char symbol;
    private boolean flagA;
    private boolean flagB;

    /**
     * Constructor
     * @param symbol char
     * @param flagA boolean
     * @param flagB  boolean
     */
    public CharSetting(char symbol, boolean flagA, boolean flagB){
        // The constructor takes flagA before flagB, so swapped arguments at a call site silently
        // swap the flags.
        this.symbol = symbol;
        this.flagB = flagB;
        this.flagA = flagA;
    }

    public char getSymbol() {
        return symbol;
    }

    public boolean isFlagB() {
        return flagB;
    }

    public boolean isFlagA() {
        return flagA;
    }
}
