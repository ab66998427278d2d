package jp.elnedor.battery_mix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder list of FileExplorer: ".." and the sub-folders of the current folder. A click on an
 * entry makes it the current folder, shows its path in the EditText and fills the list again.
 */
public class FileListView extends ListView implements AdapterView.OnItemClickListener {
	private static final String PARENT = "..";

	private EditText editText;
	private File currentDir;

	public FileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(this);
	}

	public void setEditText(EditText editText) {
		this.editText = editText;
	}

	public void setCurrentDir(File currentDir) {
		this.currentDir = currentDir;
	}

	public File getCurrentDir() {
		return currentDir;
	}

	public void fill() {
		ArrayList<String> names = new ArrayList<String>();
		File[] files = currentDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					names.add(file.getName());
				}
			}
		}
		Collections.sort(names);
		// The root has no parent to go up to.
		if (currentDir.getParentFile() != null) {
			names.add(0, PARENT);
		}
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = (String) parent.getItemAtPosition(position);
		currentDir = name.equals(PARENT) ? currentDir.getParentFile() : new File(currentDir, name);
		editText.setText(currentDir.getPath());
		fill();
	}
}
