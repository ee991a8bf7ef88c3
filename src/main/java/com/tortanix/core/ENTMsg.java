/*
 * Maps the integers -1 to 2 to message kinds and back: GetValue gives each constant's integer, and
 * Cast reverses it, turning any other integer into ERROR.
 */
package com.tortanix.core;

public enum ENTMsg
{
    ERROR(-1),
    NONE(0),
    NOTIFICATION(1),
    APPLICATION_WAKEUP(2);

    private int value = 0;
    private ENTMsg(int val)
    {
        this.value = val;
    }

    public int GetValue()
    {
        return value;
    }

    public static ENTMsg Cast(int val)
    {
        ENTMsg msg= ERROR;

        // Cast(-1) also gives ERROR, through the default branch, as does Cast(7).
        switch (val)
        {
            case 0:
                msg = NONE;
                break;
            case 1:
                msg = NOTIFICATION;
                break;
            case 2:
                msg = APPLICATION_WAKEUP;
                break;
            default:
                msg = ERROR;
                break;
        }

        return msg;
    }

}
