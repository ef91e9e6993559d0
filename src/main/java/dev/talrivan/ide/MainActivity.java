/*
 * Uses FlutterActivity unchanged; this activity adds no code of its own.
 */
package dev.talrivan.ide;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
}
