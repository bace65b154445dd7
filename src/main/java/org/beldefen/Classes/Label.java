/*
 * Holder for one text string, set in the constructor and never changed.
 */
package org.beldefen.Classes;

public class Label {
    private String text;

    public Label(String txt){
        this.text = txt;
    }

    public String getText(){
        return this.text;
    }
}
