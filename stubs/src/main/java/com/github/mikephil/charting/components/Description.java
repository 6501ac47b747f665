// Stand-in for MPAndroidChart Description: only its on/off switch (not drawn).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
