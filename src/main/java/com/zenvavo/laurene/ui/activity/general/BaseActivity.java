/*
 * Routes errors from any thread into a LiveData that the activity observes from onCreate. The
 * observer shows each error as an alert through Helper and then clears the value. Clearing it
 * stops LiveData from delivering the same error again when the activity restarts.
 */
package com.zenvavo.laurene.ui.activity.general;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.zenvavo.laurene.util.AppException;
import com.zenvavo.laurene.util.Helper;
import com.zenvavo.util.Util;

/**
 * The BaseActivity class handles errors for Activities and displays them as an alert dialog,
 * as BaseFragment does for Fragments.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Holds at most one pending error; it is observed while the activity is started.
     */
    private final MutableLiveData<Exception> errors = new MutableLiveData<>(null);

    private void onErrorObserved(@Nullable Exception error) {
        // null is the cleared state, so the reset below leads back here and stops at this check.
        if (error != null) {
            handleError(error);
            errors.setValue(null);
        }
    }

    protected void setError(@NonNull Exception error) {
        // setValue must run on the main thread, so calls from other threads are posted through
        // runOnUiThread; a second error set before the first is observed replaces it.
        if (Util.isMainThread()) {
            errors.setValue(error);
        } else {
            runOnUiThread(() -> errors.setValue(error));
        }
    }

    protected void setError(@NonNull String message) {
        setError(new Exception(message));
    }

    protected void handleError(@NonNull Exception exception) {
        // Helper turns any exception into an AppException that carries both a title and a message.
        AppException e = Helper.getAppException(this, exception);
        Helper.showAlert(this, e.getTitle(), e.getMessage());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        errors.observe(this, this::onErrorObserved);
    }
}
