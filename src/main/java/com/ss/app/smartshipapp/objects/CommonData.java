/*
 * Holds app-wide state in one lazily created shared instance: the signed-in user, a credit amount,
 * an application context and a configured image loader. The user is cached in memory and mirrored
 * as Gson JSON through PreferenceDb, so setContext must run first or getUser and setUser skip the
 * stored copy entirely. Image loading is set up on the first request and then reused.
 */
package com.ss.app.smartshipapp.objects;

import android.content.Context;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.utils.PreferenceDb;

import java.io.File;

public class CommonData {
	private ImageLoader	mImageLoader	= null;
	private Context		context			= null;
	private User 		user			= null;
	/**
	 * Kept only in memory; unlike the user, it is not written to preferences.
	 */
	private double		credit			= 0d;

	private static CommonData _instance = null;

	private CommonData() {
	}

	public static CommonData getInstance() {
		if (_instance == null) {
			_instance = new CommonData();	
		}
		return _instance;
	}

	public double getCredit() {
		return credit;
	}

	public void setCredit(double credit) {
		this.credit = credit;
	}

	public User getUser() {
		// Reads preferences only while nothing is cached, so after the first successful load or
		// any setUser the stored JSON is not read again; with no context set, it returns null.
		if(user == null && context != null) {
			String userJson = PreferenceDb.getUserInfo(context);
			if(userJson != null) {
				user = new Gson().fromJson(userJson, User.class);
			}
		}
		return user;
	}

	public void setUser(User user) {
		this.user = user;
		
		//Lưu thông tin người dùng vào SharePrefrence
		if(context != null) {
			String json = new Gson().toJson(user);
			PreferenceDb.setUserInfo(context, json);
			
			//Lưu lại ID khu vực hoạt động (Hà Nội / Tp.Hồ)
			String workingAddress = user.getWorkingAddress();
			// If neither name matches, the stored setting id stays as it was; if both match, the
			// later write of 1 stands.
			if(workingAddress != null) {
				if(workingAddress.contains("Hà Nội") || workingAddress.contains("HaNoi")) {
					PreferenceDb.setFBSettingId(context, 0); //Hà Nội
				}
				if(workingAddress.contains("Hồ Chí Minh")) {
					PreferenceDb.setFBSettingId(context, 1); //TP.Hồ Chí Minh
				}
			}
		}
	}
	
	public boolean hasUserInfo(){
		return getUser() != null;
	}


	public ImageLoader getImageLoader(Context context) {
		// Only the first call's context is used; later calls return the existing loader and ignore
		// the argument.
		if(mImageLoader == null){
			initImageLoader(context);
		}
		return mImageLoader;
	}

	public void initImageLoader(Context context) {
		mImageLoader = ImageLoader.getInstance();
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .resetViewBeforeLoading(true)
        .delayBeforeLoading(0)
        .showImageForEmptyUri(R.drawable.avatar_bg)
        .build();
        
		// Sử dụng thư mục riêng của phần mềm để cache hình ảnh
		File cacheDir =  StorageUtils.getCacheDirectory(context);           
        
		
		ImageLoaderConfiguration config =
	                new ImageLoaderConfiguration.Builder(context)
	                        .denyCacheImageMultipleSizesInMemory()
	                        .defaultDisplayImageOptions(defaultOptions)
	                        .diskCacheExtraOptions(480, 320, null)
	                        .threadPoolSize(10)
	                        .diskCache(new UnlimitedDiscCache(cacheDir))
	                        .build();
	                
		mImageLoader.init(config);

	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	

}
