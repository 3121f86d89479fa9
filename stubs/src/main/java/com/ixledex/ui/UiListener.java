// Stand-in for the engine's com.ixledex.ui.UiListener: asked to show or hide an on-screen keyboard.
package com.ixledex.ui;

public interface UiListener
{
    void showKeyboard();

    void hideKeyboard();
}
