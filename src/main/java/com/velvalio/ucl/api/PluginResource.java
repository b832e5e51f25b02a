/*
 * Wraps a drawable or layout that may live in another installed package, a plain resource id, or a
 * bitmap. The constructors resolve a Resources object once: the host's own when no package name is
 * given, otherwise the named package's through the PackageManager. getDrawable and getLayout then
 * resolve ids against it, falling back to host resources when it is missing. Inflated plugin
 * layouts are walked so that VelvalioWidget image and background ids resolve in the plugin's
 * resources.
 */
package com.velvalio.ucl.api;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.host.VelvalioActivity;
import com.velvalio.ucl.widget.VelvalioWidget;

public class PluginResource {
	
	private Resources extResource;
	private String packageName;
	private String resourceName;
	private Context context;
	private int resourceId;
	private Bitmap bmpResource;
	
	public PluginResource(Context context,String pName,String rName){
		this.context = context;
		this.packageName = pName;
		this.resourceName = rName;
		this.resourceId = -1;
		this.bmpResource = null;
		this.getExtResources();
	}
	
	public PluginResource(Context context,int resourceId){
		// Chains to the three-argument constructor with a null package name, so extResource
		// becomes the host's Resources before the id or bitmap is stored.
		this(context,null,null);
		this.resourceId = resourceId;
	}
	
	public PluginResource(Context context,Bitmap bmp) {
		this(context,null,null);
		this.bmpResource = bmp;
	}

	public PluginResource(Context context,String resourcePath){
		// Splits at the last dot, since both patterns are greedy. For example,
		// "org.sample.plugin.logo" gives package "org.sample.plugin" and resource "logo". A path
		// with no dot matches neither pattern, so both parts become the whole string.
		this(context,resourcePath.replaceAll("(.+)\\..*$","$1"),resourcePath.replaceAll(".+\\.(.*)$","$1"));
	}
	
	private void getExtResources(){
		if(this.packageName==null){
			this.extResource = this.context.getResources();
		}
		else{
			try {
				this.extResource = context.getPackageManager().getResourcesForApplication(this.packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Checks sources in order: no resources gives the host's task_delete drawable, then the
	 * bitmap, then a positive stored id, then a lookup by name. A missing name or a failed lookup
	 * falls back to task_delete too.
	 */
	public Drawable getDrawable(){
		Drawable d;
		if(this.extResource == null){
			d = context.getResources().getDrawable(R.drawable.task_delete);
		}
		else{
			if(this.bmpResource != null){
				d = new BitmapDrawable(this.extResource,this.bmpResource);
			}
			else{
				if(this.resourceId > 0){
					d = this.extResource.getDrawable(this.resourceId);
				}
				else{
					if(this.resourceName != null){
						// getIdentifier returns 0 when no match exists, which fails the positive
						// check below; a found id is kept in resourceId, so later calls skip the
						// lookup.
						this.resourceId = this.extResource.getIdentifier(this.resourceName, "drawable", this.packageName);
					}
					if(this.resourceId > 0){
						d = this.extResource.getDrawable(this.resourceId);
					}
					else{
						d = context.getResources().getDrawable(R.drawable.task_delete);
					}
				}
			}
		}
		return d;
	}

	/**
	 * Walks the whole view tree. VelvalioWidget background and image ids are resolved against this
	 * resource set, so plugin ids are not looked up in the host.
	 */
	private void importResources(View v){
		if(VelvalioWidget.class.isInstance(v)){
			int curImageId = ((VelvalioWidget)v).getImageResourceId();
			int curBgId = ((VelvalioWidget)v).getBackgroundResourceId();
			if(curBgId > 0){
				v.setBackgroundDrawable(this.extResource.getDrawable(curBgId));
			}
			if(ImageView.class.isInstance(v) && curImageId > 0){
				((ImageView)v).setImageDrawable(this.extResource.getDrawable(curImageId));
			}
		}
		if(ViewGroup.class.isInstance(v)){
			// Visits children depth-first, so widgets nested at any depth get their ids resolved.
			for(int i=0;i<((ViewGroup)v).getChildCount()  ;++i){
				this.importResources(((ViewGroup)v).getChildAt(i));
			}
		}
	}
	
	/**
	 * Importing the View using LayoutInflater
	 * Looking for resources id changes
	 */
	public View getLayout(ViewGroup parent){
		View layout;
		VelvalioActivity.debug("TRING TO ACCESS PLUGIN LAYOUT RESOURCES named "+resourceName+" from "+packageName);
		try{
			if(this.extResource == null){
				throw new Exception("Package not found: "+packageName);
			}
			// An unknown name gives id 0, and getLayout(0) throws, so that case also ends in the
			// fallback below. Inflating with attachToRoot false lets the parent supply layout
			// params without adding the view to it.
			int layoutId = this.extResource.getIdentifier(resourceName, "layout", packageName);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(this.extResource.getLayout(layoutId), parent, false);
			this.importResources(layout);
		}
		catch(Exception e){
			e.printStackTrace();
			// Falls back once to the host's "velvalio1" layout. The recursion ends because a
			// second failure lands in the else branch. These fields stay changed afterwards.
			if(!"velvalio1".equals(resourceName)){
				VelvalioActivity.errorMessage(context,
					"An error occured while initializing the layout called '"+resourceName+"'. Using default instead.\n\n"+
					"You might want to get the latest version of Velvalio and of the corresponding plugin.\n"
				);
				resourceName = "velvalio1";
				this.extResource = this.context.getResources();
				packageName = "com.velvalio.app";
				layout = this.getLayout(parent);
			}
			else{
				VelvalioActivity.errorMessage(context,
						"Default layout not found! This is bad!\n"
					);
				layout = null;
			}
		}
		return layout;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getPackageName() {
		return packageName;
	}
	
	public String getFullResourceName(){
		return this.getPackageName()+"."+this.getResourceName();
	}
	
	public String toString(){
		return this.getFullResourceName();
	}
}
