/*
 * Treats a set of ImageViews as a single choice: the first button added becomes selected,
 * setSelected moves the selection, and getColor reports the selected button's position in
 * insertion order.
 */
package com.jalvedex.view;

import android.widget.ImageView;

import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;

/**多选一管理类
 *
 */
public class ColorButtonGroup {
	private ArrayList<ImageView> _buttons = new ArrayList<ImageView>();
	private ImageView _checkedButton = null;
	
	/**添加一个选项
	 */
	public void addImageButton(@NonNull ImageView selectButton){
		if(selectButton == null)
			LogUtils.w("add view is null");
		else{
			if(_checkedButton == null)
			{
				_checkedButton = selectButton;
				selectButton.setSelected(true);
			}
			if(!_buttons.contains(selectButton))
				_buttons.add(selectButton);
		}
	}
	
	/**选中指定选项
	 */
	public void setSelected(ImageView selectButton){
		// With no checked button yet, the given button is only added, not selected.
		if(_checkedButton != null){
			_checkedButton.setSelected(false);
			selectButton.setSelected(true);
			_checkedButton = selectButton;
		}
		if(!_buttons.contains(selectButton))
			_buttons.add(selectButton);
		LogUtils.w("get color = %d", Integer.valueOf(getColor()));
	}
	
	/**获取选项下标
	 */
	public int getColor(){
		// Falls back to 0 when nothing is checked.
		return _buttons.contains(_checkedButton) ? _buttons.indexOf(_checkedButton) : 0;
	}
}
