package com.alrilor.stubs;

import com.alrilor.healthcard.WSRead;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's dc_health_card native library behind WSRead.readHealthCard().
 */
@Implements(WSRead.class)
public class ShadowWSRead {
}
