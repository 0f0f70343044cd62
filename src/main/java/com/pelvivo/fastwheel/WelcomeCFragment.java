/*
 * Welcome-screen page that inflates a single image and shows either the Chinese or the
 * other-language version of the third picture, depending on MyStatics.isChinese.
 */
package com.pelvivo.fastwheel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvivo.util.MyStatics;

@SuppressLint("ValidFragment")
public class WelcomeCFragment extends Fragment {
	   private View view;
	   private ImageView imageView;
	  /**
	   * Delegates to the inflated view, so it works only after onCreateView has set view; before
	   * that it throws a NullPointerException.
	   */
	  private View findViewById(int id) {
		return view.findViewById(id);
	  }
	  private Context context;
	public WelcomeCFragment() {
	}
	/**
	 * A context given here is lost when the system recreates the fragment through the empty
	 * constructor.
	 */
	public WelcomeCFragment(Context context) {
		this.context=context;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_w_c, null);
		imageView=(ImageView)view.findViewById(R.id.image_w_c);
		// Uses the host activity when no context was passed, so the locale check still works after
		// recreation.
		if(context==null){//系统重建时没有传入的context
			context=getActivity();
		}
		if(MyStatics.isChinese(context)){
			imageView.setImageResource(R.drawable.image_pic3);
		}else {
			imageView.setImageResource(R.drawable.image_pic3_en);
		}
		return view;
	}
		
}
