// Real pixels for the app's pictures and JPEGs.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.beldalor.grannysmithsbabymonitor;

import org.robolectric.annotation.GraphicsMode;
