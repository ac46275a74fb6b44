package com.alrilor.stubs;

import com.alrilor.pboc.JNIAlrilorPboc;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's dc_pboc native library behind JNIAlrilorPboc's native methods.
 */
@Implements(JNIAlrilorPboc.class)
public class ShadowJNIAlrilorPboc {
}
