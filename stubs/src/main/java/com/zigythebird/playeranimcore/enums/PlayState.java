// Stand-in for PlayerAnimationLib (not served here): only the members this mod calls.
package com.zigythebird.playeranimcore.enums;

public enum PlayState {
    CONTINUE,
    STOP
}
