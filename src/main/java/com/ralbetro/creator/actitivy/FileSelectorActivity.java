/*
 * Empty activity that inherits the fixed font scale and the non-fullscreen window from its base.
 */
package com.ralbetro.creator.actitivy;

public class FileSelectorActivity extends ParentActivity {

}
