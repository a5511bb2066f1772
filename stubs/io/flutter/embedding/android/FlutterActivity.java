// Stand-in for Flutter's host activity (io.flutter.embedding.android.FlutterActivity, part of the
// Flutter engine, not served by Maven Central): a plain screen opened with its route.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FlutterActivity extends Activity {
    public static final String EXTRA_INITIAL_ROUTE = "route";

    public static NewEngineIntentBuilder withNewEngine() {
        return new NewEngineIntentBuilder();
    }

    public static class NewEngineIntentBuilder {
        private String initialRoute = "/";

        public NewEngineIntentBuilder initialRoute(String initialRoute) {
            this.initialRoute = initialRoute;
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, FlutterActivity.class).putExtra(EXTRA_INITIAL_ROUTE, initialRoute);
        }
    }
}
