package com.quanerix.login;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Activity invisivel que recebe um link e traz o Godot para a frente.
 * Ela guarda o link, abre o Godot e se fecha num instante.
 */
public class LinkActivity extends Activity {

    // ultimo link recebido; o jogo le UMA vez via take_link (depois "").
    static volatile String pendingLink = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // guarda o link (se houver) para o Godot ler
        Uri data = (getIntent() == null) ? null : getIntent().getData();
        // A launch without a URI leaves pendingLink untouched, so a link the game has not yet
        // taken is kept.
        if (data != null) pendingLink = data.toString();

        // se a tarefa do jogo existe, move ela pra frente; senao lanca o app.
        boolean movedToFront = false;
        ActivityManager am =
            (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            for (ActivityManager.AppTask at : am.getAppTasks()) {
                // If one task fails, for example because it closed while being read, only that
                // task is skipped and the search goes on.
                try {
                    Intent bi = at.getTaskInfo().baseIntent;
                    ComponentName c = (bi == null) ? null : bi.getComponent();
                    // The game's task is found by its base activity's class name containing
                    // "GodotApp". If no task matches, the app is launched instead.
                    if (c != null && c.getClassName().contains("GodotApp")) {
                        at.moveToFront();       // volta a tarefa do jogo pro topo
                        movedToFront = true;
                        break;
                    }
                } catch (Exception err) { /* segue procurando */ }
            }
        }
        if (!movedToFront) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                // The same URI also goes on the fresh launch intent. With no URI, data stays null.
                launch.setData(data);
                // NEW_TASK starts the game in its own task, not in this one, which finishes right
                // away.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
            }
        }
        finish();
        // Called after finish() so this activity closes without the close animation.
        overridePendingTransition(0, 0); // troca invisivel, sem animacao
    }
}
