/*
 * Shows a process list and a process graph, links the two views to each other, then starts the
 * graph. The intent extra app is passed to setInitialApp and is null when the extra is absent.
 */
package jp.elnedor.battery_mix;

import android.app.Activity;
import android.os.Bundle;

import jp.elnedor.battery_mix.view.ProcessGraphView;
import jp.elnedor.battery_mix.view.ProcessMiniListView;

public class ProcessGraphActivity extends Activity {

    private ProcessMiniListView processMiniListView;
    private ProcessGraphView processGraphView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.process_graph);

        BatteryMixApplication.sendScreenview(this, "/activity/ProcessGraphActivity");

        String app = this.getIntent().getStringExtra("app");
        processMiniListView = (ProcessMiniListView) this.findViewById(R.id.ProcessMiniListView);
        processGraphView = (ProcessGraphView) this.findViewById(R.id.ProcessGraphView);
        // The graph view and the initial app are set before makeList builds the list, and start
        // runs last, after both views hold a reference to each other.
        processMiniListView.setProcessGraphView(processGraphView);
        processMiniListView.setInitialApp(app);
        processMiniListView.makeList();
        // 両者の連携
        processGraphView.setProcessMiniListView(processMiniListView);
        // 実行
        processGraphView.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
