/*
 * Turns each SkuDetails into a list row with a title, a price text and an optional trial line.
 * Billing periods arrive as ISO 8601 strings such as P1M. Those with a single unit become
 * localized plurals, and anything else is shown raw. There are two plural families, one for the
 * price line and one for the trial line.
 */
package com.zenvavo.laurene.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.PluralsRes;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.zenvavo.laurene.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rows of the subscription screen's product list (layout item_product): each product's title,
 * its price with the billing period, and its free trial. A user who has subscribed before is not
 * offered the trial again. Row background follows the ListView's activated (selected) item.
 */
public class ProductArrayAdapter extends ArrayAdapter<SkuDetails>
{
    /**
     * Matches one count and one unit only: P1M and P3D match, while P1Y6M and P1W2D do not; group
     * 1 is the count and group 2 the unit letter.
     */
    private static final Pattern SINGLE_UNIT_PERIOD = Pattern.compile("P(\\d+)([DWMY])");

    /**
     * When true, a product's trial line shows a not-eligible notice instead of the trial length.
     */
    private final boolean hasSubscribed;

    public ProductArrayAdapter(@NonNull Context context, @NonNull List<SkuDetails> products, boolean hasSubscribed)
    {
        super(context, R.layout.item_product, products);
        this.hasSubscribed = hasSubscribed;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // Reuses the recycled row when the ListView supplies one and inflates only otherwise;
        // every field below is set on each call, so no text from an earlier product survives
        // reuse.
        View view = (convertView != null) ?
                convertView :
                LayoutInflater.from(getContext()).inflate(R.layout.item_product, parent, false);

        SkuDetails product = getItem(position);
        TextView title = view.findViewById(R.id.product_title);
        TextView price = view.findViewById(R.id.product_price);
        TextView trial = view.findViewById(R.id.product_trial);

        title.setText(product.getTitle());
        price.setText(priceText(product));

        String trialPeriod = product.getFreeTrialPeriod();
        // A null or empty trial period hides the line; GONE also hides any trial text left on a
        // reused row.
        if (trialPeriod == null || trialPeriod.isEmpty())
        {
            trial.setVisibility(View.GONE);
        }
        else
        {
            trial.setVisibility(View.VISIBLE);
            trial.setText(hasSubscribed ?
                    getContext().getString(R.string.product_item_trial_not_eligible) :
                    getContext().getString(R.string.product_item_trial_format, durationText(trialPeriod)));
        }
        return view;
    }

    /** "$9.99 per month" for a subscription, "$19.99" for a one-time product. */
    private String priceText(SkuDetails product)
    {
        String period = product.getSubscriptionPeriod();
        // Products that are not subscriptions, and subscriptions without a period, show the bare
        // price.
        if (!BillingClient.SkuType.SUBS.equals(product.getType()) || period == null || period.isEmpty())
        {
            return product.getPrice();
        }
        Matcher matcher = SINGLE_UNIT_PERIOD.matcher(period);
        // Example: P3M gives count 3 and unit M, so the months period plurals are used with count
        // 3; an unmatched period such as P1Y6M is inserted into the format as it is.
        String periodText = matcher.matches() ?
                quantityText(periodPlurals(matcher.group(2)), Integer.parseInt(matcher.group(1))) :
                period;
        return getContext().getString(R.string.product_item_price_format, product.getPrice(), periodText);
    }

    /** "1 week", "3 months"; an ISO 8601 period of several units is shown as it is. */
    private String durationText(String period)
    {
        Matcher matcher = SINGLE_UNIT_PERIOD.matcher(period);
        if (!matcher.matches())
        {
            return period;
        }
        // Example: P7D gives the days duration plurals with count 7.
        return quantityText(durationPlurals(matcher.group(2)), Integer.parseInt(matcher.group(1)));
    }

    private String quantityText(@PluralsRes int id, int count)
    {
        Resources resources = getContext().getResources();
        // count is passed twice: once to choose the plural form and once as the format argument.
        return resources.getQuantityString(id, count, count);
    }

    /** Plurals whose single form has no number: "month", "3 months". */
    @PluralsRes
    private static int periodPlurals(String unit)
    {
        switch (unit)
        {
            case "D": return R.plurals.product_item_period_days;
            case "W": return R.plurals.product_item_period_weeks;
            case "Y": return R.plurals.product_item_period_years;
            // The pattern admits only D, W, M or Y and this is reached only after a match, so the
            // default case stands for M.
            default: return R.plurals.product_item_period_months;
        }
    }

    /** Plurals that always carry the number: "1 month", "3 months". */
    @PluralsRes
    private static int durationPlurals(String unit)
    {
        switch (unit)
        {
            case "D": return R.plurals.product_item_duration_days;
            case "W": return R.plurals.product_item_duration_weeks;
            case "Y": return R.plurals.product_item_duration_years;
            // As in periodPlurals, the default case stands for M.
            default: return R.plurals.product_item_duration_months;
        }
    }
}
