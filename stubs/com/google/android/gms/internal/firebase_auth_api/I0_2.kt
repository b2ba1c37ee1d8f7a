/* Stand-in for the Flutter loader's application info: b is the Flutter assets path. */
package com.google.android.gms.internal.firebase_auth_api

class I0_2(@JvmField val b: String)
