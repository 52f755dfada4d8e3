/* Stand-in for the app's native library "dormelia" (NativeLibUtil): written in the [stubs] issue. */
