// Stand-in for MPAndroidChart Legend: only its on/off switch (not drawn).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
