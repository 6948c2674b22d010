/*
 * Mutable bag of public fields describing one button's look, all starting empty or zero.
 */
package us.evtalix.metro.controllers.helpers;

public class ButtonDetails {
    public String text = "";
    public String tagId = "";
    public int colour = 0;
    public int textColour = 0;
    public int size = 0;
    public float scaleX = 0;
    public float scaleY = 0;
    public float alpha = 0;
}
