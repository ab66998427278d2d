/*
 * Lets the user browse folders and returns the current one to the caller when OK is tapped. The
 * starting folder comes from the "dir_name" extra, or from getDefaultStragePath when that folder
 * does not exist. A writable folder comes back as "dir_name" with RESULT_OK; otherwise a toast is
 * shown and RESULT_CANCELED is returned. Browsing itself is left to FileListView, which also
 * updates the shared text field.
 */
package jp.elnedor.battery_mix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class FileExplorer extends Activity implements View.OnClickListener {

	private FileListView fileListView;
	private EditText fe_text;
	private File currentDir;
	private Button btn_ok;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fileexplorer_activity);

        fileListView = (FileListView)findViewById(R.id.fe_view);
        fe_text = (EditText)findViewById(R.id.fe_text);
        btn_ok = (Button)findViewById(R.id.btn_ok);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null){
	        currentDir = new File(extras.getString("dir_name"));
        }
        // Falls back to the default folder when no extras were given or the passed folder does not
        // exist.
        if(currentDir == null || !currentDir.exists()){
        	currentDir = getDefaultStragePath();
        }
        
        btn_ok.setOnClickListener(this);

        fe_text.setText(currentDir.getPath());
        // The list view is given the text field and starting folder before fill, which draws the
        // first listing.
        fileListView.setEditText(fe_text);
        fileListView.setCurrentDir(currentDir);
        fileListView.fill();
	}
	
	public void onClick(View v){
		if(v == btn_ok){
			File tmp = fileListView.getCurrentDir();
			// Only a folder the app can write to is handed back, since the export writes a file
			// there.
			if(tmp.canWrite()){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("dir_name", tmp.getPath());
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}else{
				Toast toast = Toast.makeText(this, "No writable",Toast.LENGTH_LONG);
				toast.show();
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		}
	}

	/**
	 * 保存先エクスプローラーの初期フォルダを取得
	 * 優先順位：External SDcard→Internal SDcard→Public Downloadフォルダの順
	 * @return フォルダファイルオブジェクト
	 */
	public static File getDefaultStragePath() {
		// 保存先のデフォルト値をExternal_Storage→Downloadフォルダの順に取得する
		// Stage2も設定された環境はStage2を優先する
		File storage = Environment.getExternalStorageDirectory();
		
		// EXTERNAL_STORAGE2 wins over EXTERNAL_STORAGE, which wins over the platform's external
		// storage directory.
		String storage2 = System.getenv("EXTERNAL_STORAGE2");
		String storage1 = System.getenv("EXTERNAL_STORAGE");
		if(storage2 != null){
			storage = new File(storage2);
		}else if(storage1 != null){
			storage = new File(storage1);
		}
		// When the root is writable, a BatteryMixPro subfolder under it is created if missing and
		// returned.
		if(storage.canWrite() == true){
			File dir = new File(storage.toString() + "/BatteryMixPro");
			if(dir.exists() == false){
				dir.mkdir();
			}
			return dir;
		}

		// 書き込めない場合はDownloadフォルダを返す
		storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		
		return storage;
	}
}
