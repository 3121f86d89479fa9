// Stand-in for the engine's com.ixledex.font.Anchor: the nine anchor points of a box (text, widget location).
package com.ixledex.font;

public enum Anchor
{
    TopLeft, TopCenter, TopRight, Left, Center, Right, BotLeft, BotCenter, BotRight;

    public boolean isLeftAlign()
    {
        return this == TopLeft || this == Left || this == BotLeft;
    }

    public boolean isRightAlign()
    {
        return this == TopRight || this == Right || this == BotRight;
    }

    public boolean isTopAlign()
    {
        return this == TopLeft || this == TopCenter || this == TopRight;
    }

    public boolean isBotAlign()
    {
        return this == BotLeft || this == BotCenter || this == BotRight;
    }
}
