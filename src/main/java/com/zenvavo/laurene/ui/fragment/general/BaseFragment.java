package com.zenvavo.laurene.ui.fragment.general;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.zenvavo.laurene.util.AppException;
import com.zenvavo.laurene.util.Helper;
import com.zenvavo.util.Util;

/**
 * The BaseFragment class handles errors for Fragments and displays them as an alert
 * dialog. Fragments can extend this base class to add error handling.
 */
public class BaseFragment extends Fragment
{
    /**
     * Holds at most one pending error; null means none is waiting. It is only observed while the
     * fragment's view lifecycle is active.
     */
    private final MutableLiveData<Exception> errors = new MutableLiveData<>(null);

    private void onErrorObserved(@Nullable Exception error)
    {
        if (error != null)
        {
            handleError(error);
            // Reset after handling, because LiveData hands its latest value to every new observer
            // and a recreated view would otherwise show the same alert again.
            errors.setValue(null);
        }
    }

    private void postError(Exception error)
    {
        setError(error);
    }

    protected void setError(@NonNull Exception error)
    {
        if (Util.isMainThread())
        {
            errors.setValue(error);
        }
        else
        {
            // setValue must run on the main thread, so other threads hop to the UI thread first,
            // through the main looper, which a detached fragment still reaches.
            new Handler(Looper.getMainLooper()).post(() -> postError(error));
        }
    }

    protected void setError(@NonNull String message)
    {
        setError(new Exception(message));
    }

    protected void handleError(@NonNull Exception exception)
    {
        Context context = requireContext();
        AppException e = Helper.getAppException(context, exception);
        Helper.showAlert(context, e.getTitle(), e.getMessage());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Bound to the view lifecycle, so an error set before the view exists is shown once the
        // view starts.
        errors.observe(getViewLifecycleOwner(), this::onErrorObserved);
    }
}
