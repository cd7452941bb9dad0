/*
 * Runs a one-time purchase and then turns it into a legacy access. A click stores the product
 * name, asks InAppPurchaseManager to validate that product, and on success starts payment with an
 * optional time-out. The outcome arrives later as the local broadcasts TRANSACTION_PENDING and
 * TRANSACTION_COMPLETE, which are registered from onCreate to onDestroy. purchasingProductName is
 * the shared state: every callback checks it first, and endPurchase clears it together with the
 * timer and the status UI. So whichever of completion, failure or time-out comes first decides the
 * outcome, and the others are ignored.
 */
package com.zenvavo.laurene.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.zenvavo.inapppurchasemanager.Const.PurchaseType;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.errors.BillingClientException;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.ui.fragment.general.BaseFragment;
import com.zenvavo.laurene.util.Helper;
import com.zenvavo.signin.LegacyAccessService;

import java.util.Collections;
import java.util.List;

/**
 * Sign-up of a user without a legacy claim: shows the email and, on confirm, buys the legacy
 * access product (Helper.getLegacyAccessProduct) through InAppPurchaseManager. When the purchase
 * completes, the legacy access is created from it and reported as
 * "APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE" with "LEGACY_ACCESS" and "TOKEN". A failed purchase
 * (a cancel excepted), a purchase that does not complete within the legacy-access sign-up time-out
 * (seconds; none when 0 or less) and a failed sign-up are shown through setError.
 */
public class LegacyAccessSignUpWithApplicationPurchaseFragment extends BaseFragment
{
    private static final String ARG_EMAIL = "EMAIL";
    private static final String ARG_TOKEN = "TOKEN";

    /**
     * Bound to the main looper, so the time-out runs on the UI thread along with the broadcast
     * callbacks and the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept, so removeCallbacks cancels exactly what postDelayed
     * scheduled.
     */
    private final Runnable timeOut = this::onPurchaseTimedOut;

    /** The product being bought; null while no purchase is under way. */
    private String purchasingProductName;

    /**
     * Created and registered in onCreate and unregistered in onDestroy; both must stay non-null in
     * between.
     */
    private BroadcastReceiver pendingReceiver;
    private BroadcastReceiver completeReceiver;

    /**
     * Set only between onViewCreated and onDestroyView; showPurchasing allows for them being null.
     */
    private Button confirmButton;
    private TextView statusText;

    public static LegacyAccessSignUpWithApplicationPurchaseFragment newFragment(@NonNull String email, @NonNull String token)
    {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_EMAIL, email);
        arguments.putString(ARG_TOKEN, token);

        LegacyAccessSignUpWithApplicationPurchaseFragment fragment = new LegacyAccessSignUpWithApplicationPurchaseFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The receivers live as long as the fragment rather than its view, so a purchase that ends
        // while the view is gone is still handled.
        pendingReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onTransactionPending();
            }
        };
        completeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // ERROR is null on success; a missing extra also reads as null and is therefore
                // taken as success.
                onTransactionComplete((Exception) intent.getSerializableExtra("ERROR"));
            }
        };

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        // A broadcast is acted on only while purchasingProductName is set.
        broadcastManager.registerReceiver(pendingReceiver, new IntentFilter("TRANSACTION_PENDING"));
        broadcastManager.registerReceiver(completeReceiver, new IntentFilter("TRANSACTION_COMPLETE"));
    }

    @Override
    public void onDestroy()
    {
        // The pending time-out is cancelled first, so it cannot fire after the fragment is
        // destroyed.
        handler.removeCallbacks(timeOut);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        broadcastManager.unregisterReceiver(pendingReceiver);
        broadcastManager.unregisterReceiver(completeReceiver);

        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_legacy_access_sign_up_with_application_purchase, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        TextView emailText = view.findViewById(R.id.legacy_access_email);
        emailText.setText(requireArguments().getString(ARG_EMAIL));

        statusText = view.findViewById(R.id.legacy_access_status);
        confirmButton = view.findViewById(R.id.legacy_access_confirm_button);
        confirmButton.setOnClickListener(this::onConfirmClicked);

        // Restores the purchasing state when the view is recreated while a purchase is still in
        // flight; the pending flag is not kept, so a pending purchase shows as purchasing.
        showPurchasing(purchasingProductName != null, false);
    }

    @Override
    public void onDestroyView()
    {
        // Cleared so that no views are held after they are gone; showPurchasing checks for this
        // null.
        confirmButton = null;
        statusText = null;
        super.onDestroyView();
    }

    private void onConfirmClicked(View button)
    {
        // Ignores repeat clicks while a purchase is in flight; showPurchasing also disables the
        // button.
        if (purchasingProductName != null)
        {
            return;
        }

        Product product = Helper.getLegacyAccessProduct(requireContext());
        if (product == null)
        {
            setError(getString(R.string.legacy_access_fragment_error_no_product));
            return;
        }

        // Set before the asynchronous request, so a second click is refused at once.
        purchasingProductName = product.getName();
        showPurchasing(true, false);

        InAppPurchaseManager
                .getInstance(requireContext())
                .requestProductValidation(
                        PurchaseType.OneTime,
                        Collections.singletonList(product.getName()),
                        (products, error) -> onProductValidated(products, error)
                );
    }

    private void onProductValidated(List<SkuDetails> products, Exception error)
    {
        // The reply may arrive after the fragment is detached or the purchase has ended, and both
        // cases drop it; isAdded is checked before requireContext below, which would throw when
        // detached.
        if (!isAdded() || purchasingProductName == null)
        {
            return;
        }

        // A null or empty product list without an error is treated as a missing product and ends
        // the purchase the same way.
        if (error == null && (products == null || products.isEmpty()))
        {
            error = new Exception(getString(R.string.legacy_access_fragment_error_no_product));
        }
        if (error != null)
        {
            endPurchase();
            setError(error);
            return;
        }

        // The timer starts only after validation succeeds, so slow validation is not counted.
        // Example: a setting of 90 schedules the time-out 90000 ms later, while 0 or a negative
        // value starts no timer.
        long timeOutSeconds = Settings.getInstance().getLegacyAccessSignUpTimeOut(requireContext());
        if (timeOutSeconds > 0)
        {
            handler.postDelayed(timeOut, timeOutSeconds * 1000L);
        }

        // products holds at least one entry here, because a null or empty list became an error
        // above; only the first entry is bought.
        InAppPurchaseManager.getInstance(requireContext()).requestProductPayment(requireActivity(), products.get(0));
    }

    private void onTransactionPending()
    {
        // Pending changes only the status text; the time-out keeps running.
        if (purchasingProductName != null)
        {
            showPurchasing(true, true);
        }
    }

    private void onTransactionComplete(@Nullable Exception error)
    {
        // Copied before endPurchase clears the field, because the name is still needed to create
        // the access.
        String productName = purchasingProductName;
        if (productName == null)
        {
            // Not this fragment's purchase, or it has already timed out.
            return;
        }
        // Ended before the outcome is checked, so success, failure and cancel all re-enable the
        // button and stop the timer.
        endPurchase();

        if (error != null)
        {
            // A cancel is the user's own choice: nothing to show.
            if (!(error instanceof BillingClientException)
                    || ((BillingClientException) error).getCode() != BillingClient.BillingResponseCode.USER_CANCELED)
            {
                setError(error);
            }
            return;
        }

        String email = requireArguments().getString(ARG_EMAIL);
        String token = requireArguments().getString(ARG_TOKEN);
        try
        {
            // The service call runs on the main thread inside the receiver; if it throws, the
            // error is shown and no result is posted.
            ApplicationLegacyAccess legacyAccess =
                    LegacyAccessService.getInstance(requireContext()).createLegacyAccessWithPurchase(email, token, productName);

            Bundle result = new Bundle();
            result.putSerializable("LEGACY_ACCESS", legacyAccess);
            result.putString("TOKEN", token);
            // Listeners receive the created access and the same token that came in through the
            // arguments.
            getParentFragmentManager().setFragmentResult("APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE", result);
        }
        catch (Exception e)
        {
            setError(e);
        }
    }

    private void onPurchaseTimedOut()
    {
        // endPurchase cancels this Runnable, so the check matters only when the time-out was
        // already running as the purchase ended.
        if (purchasingProductName == null)
        {
            return;
        }
        // The field is null from here on, so a late TRANSACTION_COMPLETE for this purchase is
        // dropped by onTransactionComplete.
        endPurchase();
        setError(getString(R.string.legacy_access_fragment_error_purchase_timed_out));
    }

    private void endPurchase()
    {
        purchasingProductName = null;
        handler.removeCallbacks(timeOut);
        showPurchasing(false, false);
    }

    private void showPurchasing(boolean isPurchasing, boolean isPending)
    {
        // Called when no view exists, for example from a callback after onDestroyView;
        // onViewCreated shows the state again later.
        if (confirmButton == null || statusText == null)
        {
            return;
        }
        confirmButton.setEnabled(!isPurchasing);
        if (isPurchasing)
        {
            statusText.setText(isPending ?
                    R.string.legacy_access_fragment_status_pending :
                    R.string.legacy_access_fragment_status_purchasing);
            statusText.setVisibility(View.VISIBLE);
        }
        else
        {
            statusText.setVisibility(View.GONE);
        }
    }
}
