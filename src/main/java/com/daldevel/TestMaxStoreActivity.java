package com.daldevel;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.amazon.device.iap.PurchasingService;
import com.daldevel.adapter.StorePagerAdapter;
import com.daldevel.amazon.AmazonPurchasingListener;
import com.daldevel.interfaces.StoreDownloadingContract;
import com.daldevel.util.Utility;
import com.daldevel.util.database.StoreDBUtil;
import com.daldevel.view.CustomDownloadView;

import java.util.HashMap;

/**
 * The store. Its single page (StorePagerAdapter) lists the packages; an owned or free package
 * downloads its content, any other goes to in-app billing.
 */
public class TestMaxStoreActivity extends BaseActivity implements StoreDownloadingContract {

    /**
     * Price of each package sent to billing, keyed by its SKU (the package ID as a string).
     * AmazonPurchasingListener reads it back when the purchase comes through.
     */
    public static HashMap<String, String> mapPrice = new HashMap<>();

    private StorePagerAdapter mPagerAdapter;
    /**
     * True from the start of a download until CustomDownloadView reports that it finished.
     */
    private boolean mIsDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        ViewPager viewPager = findViewById(R.id.store_pager);
        mPagerAdapter = new StorePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mPagerAdapter);

        AmazonPurchasingListener.setupIAPOnCreate(getLifecycle(), this);
    }

    /**
     * Downloads the package's content. The course store closes once the content is saved; the
     * exam store stays and reloads its list (CustomDownloadView).
     */
    public void downloadPackage(StoreDBUtil.PackageInfo packageInfo) {
        setIsDownloading(true);
        CustomDownloadView.downloadPackage(this, packageInfo.getID(), packageInfo.getPrice(),
                !Utility.isLSATExamApp());
    }

    /**
     * Starts the purchase of a package. The SKU is the package ID; its price is kept in mapPrice
     * for the purchase details sent to the server.
     */
    public void purchasePackage(Integer packageID, double price) {
        String sku = String.valueOf(packageID);
        mapPrice.put(sku, String.valueOf(price));
        PurchasingService.purchase(sku);
    }

    /**
     * Rebuilds the store page, so it reads the packages, prices and purchases again.
     */
    public void reloadActivityWithUpdatedData() {
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void setIsDownloading(boolean isDownloading) {
        mIsDownloading = isDownloading;
    }
}
