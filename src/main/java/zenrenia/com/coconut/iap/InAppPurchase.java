/*
 * Subscription screen where the user picks a monthly or yearly plan and buys it through the
 * IAPManager held by the application. onCreate wires the toolbar, the policy links and the
 * buttons, and starts an asynchronous price query that rewrites both plan buttons' labels when it
 * succeeds. checkedButton (0 for monthly, 1 for yearly) is shared between the plan buttons,
 * setButtonColor and the purchase click handler, so the purchase goes to whichever plan was last
 * tapped. onResume asks the manager for ownership of the monthly plan, then the yearly one.
 */
package zenrenia.com.coconut.iap;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import zenrenia.com.coconut.CoconutApplication;
import zenrenia.com.coconut.R;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InAppPurchase extends AppCompatActivity {
    /**
     * These are final fields with literal values, so they count as constants and can serve as the
     * switch case labels in getSkuPrice.
     */
    private final String sku_1month = "subscribe_1month";
    private final String sku_1year = "subscribe_1year";

    private Context context;

    /**
     * 0 means monthly and 1 means yearly. Any other value leaves both the highlighting and the
     * purchase click doing nothing. Starting at 0 preselects the monthly plan.
     */
    private int checkedButton = 0;

    /**
     * These stay in a button label whenever the details query does not return that SKU.
     */
    private String price_1month = "Price Error";
    private String price_1year = "Price Error";

    private Toolbar toolbar;
    private TextView title;
    private TextView policy;
    private Button monthButton;
    private Button yearButton;
    private Button purchaseButton;
    private TextView billed;
    private IAPManager mIAPManager;
    private BillingClient mBillingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp);

        context = getApplicationContext();

        title = findViewById(R.id.inapp_toolbar_title);
        toolbar = findViewById(R.id.inapp_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        this.title.setText(R.string.inapp_go_premium);

        policy = findViewById(R.id.inapp_policy);
        policy.setLinksClickable(true);
        setLinkText();
        setSupportActionBar(toolbar);

        monthButton = findViewById(R.id.inapp_sub_month);
        yearButton = findViewById(R.id.inapp_sub_year);
        purchaseButton = findViewById(R.id.inapp_btn_try7);
        billed = findViewById(R.id.inapp_billed);

        // The manager is owned by the application, so its billing connection outlives this
        // activity and is shared with other screens.
        mIAPManager = ((CoconutApplication) getApplication()).getIapManager();
        // The price query and the click handlers are set up once per creation, and the prices load
        // asynchronously after the screen is shown.
        getSkuPrice();
        purchase();

        // This applies the initial highlight for checkedButton 0 before any tap.
        selectSku();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The results are not used here. The calls log owned purchases and start a connection if
        // the client is not ready. Because of the negation, the yearly SKU is only checked when
        // the monthly one is not found.
        if (!mIAPManager.userPurchased(sku_1month)) {
            mIAPManager.userPurchased(sku_1year);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private void getSkuPrice() {
        List<String> skuList = new ArrayList<>();
        skuList.add(sku_1month);
        skuList.add(sku_1year);

        mIAPManager.getProductList(skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // On any response other than OK, the buttons keep their layout text.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Returned SKUs other than the two plans fall through the switch and are
                    // ignored.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        switch (sku) {
                            case sku_1month:
                                price_1month = skuDetails.getPrice();
                                break;
                            case sku_1year:
                                price_1year = skuDetails.getPrice();
                                break;
                        }
                    }
                    // Worked offsets: "Monthly" has 7 characters, so index 7 is the newline and
                    // the price starts at 8. With a price of "$4.99" the span runs from 7 to 13
                    // and covers "\n$4.99". "Yearly" has 6 characters, so the yearly span starts
                    // at 6 and ends at 7 plus the price length. RelativeSizeSpan(2f) doubles that
                    // text's size.
                    String text1Month = "Monthly" + "\n" + price_1month + "\n per Month\n";
                    String text1Year = "Yearly" + "\n" + price_1year + "\n per Year\n";
                    SpannableString spanString_1Month = new SpannableString(text1Month);
                    SpannableString spanString_1Year = new SpannableString(text1Year);
                    // Enlarge the price line that follows the period label
                    spanString_1Month.setSpan(new RelativeSizeSpan(2f), 7, 8 + price_1month.length(), 0);
                    spanString_1Year.setSpan(new RelativeSizeSpan(2f), 6, 7 + price_1year.length(), 0);
                    monthButton.setText(spanString_1Month);
                    yearButton.setText(spanString_1Year);
                }

            }
        });


    }

    /**
     * Each tap updates checkedButton first and then repaints, so the colors and the billed text
     * always follow the latest choice.
     */
    private void selectSku() {
        setButtonColor();
        monthButton.setOnClickListener(v -> {
            checkedButton = 0;
            setButtonColor();
        });
        yearButton.setOnClickListener(v -> {
            checkedButton = 1;
            setButtonColor();
        });
    }

    /**
     * The chosen plan gets the green background and the other plan gets the normal colors. The
     * billed line switches to the matching period string.
     */
    private void setButtonColor() {
        if (checkedButton == 0) {
            monthButton.setBackgroundColor(getColor(R.color.positive_green));
            monthButton.setTextColor(getColor(R.color.general_text));
            yearButton.setBackgroundColor(getColor(R.color.tab_item_normal));
            yearButton.setTextColor(getColor(R.color.colorBackground_Grey));
            billed.setText(R.string.inapp_billed_month);
        } else if (checkedButton == 1) {
            yearButton.setBackgroundColor(getColor(R.color.positive_green));
            yearButton.setTextColor(getColor(R.color.general_text));
            monthButton.setBackgroundColor(getColor(R.color.tab_item_normal));
            monthButton.setTextColor(getColor(R.color.colorBackground_Grey));
            billed.setText(R.string.inapp_billed_year);
        }
    }

    /**
     * The displayed text becomes "Check Policy & Terms". Each word is then linked by regex to its
     * own address.
     */
    private void setLinkText() {
        String policyText = "Check %s & %s";
        String link_policy = "Policy";
        String link_terms = "Terms";
        String url_policy = "https://vendor.example/privacy";
        String url_terms = "https://vendor.example/terms";
        policy.setText(String.format(policyText, link_policy, link_terms));
        // Without LinkMovementMethod, taps on the link spans would not open anything.
        policy.setMovementMethod(LinkMovementMethod.getInstance());

        // Linkify builds each link as the scheme argument plus the transformed match. Returning an
        // empty string makes the link exactly the given address, not that address followed by the
        // matched word.
        Linkify.TransformFilter mTransform = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(final Matcher match, String url) {
                Log.d("transform", url);
                return "";
            }
        };

        Pattern patternPolicy = Pattern.compile(link_policy);
        Linkify.addLinks(policy, patternPolicy, url_policy, null, mTransform);

        Pattern patternTerms = Pattern.compile(link_terms);
        Linkify.addLinks(policy, patternTerms, url_terms, null, mTransform);
    }

    /**
     * checkedButton is read when the click happens, not when the listener is registered.
     */
    private void purchase() {
        purchaseButton.setOnClickListener(v -> {
            if (checkedButton == 0) {
                mIAPManager.purchase(sku_1month, this);
            } else if (checkedButton == 1) {
                mIAPManager.purchase(sku_1year, this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen. The item is still passed to the superclass
        // afterward.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
