/*
 * Callback that receives the keyboard text when the save button is pressed.
 */
package ru.torteza.configurator.keyboard;

public interface KeyBoardListener
{
    public void onResult(String value);
}
