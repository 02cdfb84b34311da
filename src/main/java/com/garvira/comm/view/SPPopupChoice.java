/*
 * Single-choice dialogs: a list of strings whose chosen index and label go to a callback, and a
 * file picker built on it that lists matching files in the external storage root.
 */
package com.garvira.comm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garvira.comm.utils.SPFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SPPopupChoice {

    public interface SPChoiceCallback {
        void OnPopupChoicedIndex(int index, CharSequence name);
    }

    /**
     * A selectedIndex of -1 preselects nothing; the cancel button and back close the dialog
     * without calling cb.
     */
    public static void singleChoice(Activity activity, String title, final String[] items, int selectedIndex, final SPChoiceCallback cb) {
        new AlertDialog.Builder(activity, SPPopup.theme()).setTitle(title).setCancelable(true)
                .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes on the first tap, so only one choice is ever reported.
                        dialog.dismiss();
                        cb.OnPopupChoicedIndex(which, items[which]);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Lists the files under the SD card whose names end with one of the suffixes; the callback gets
     * the chosen file's absolute path.
     */
    public static void choiceFile(Activity activity, String[] suffixes, SPChoiceCallback cb) {
        List<String> found = new ArrayList<>();
        // Only the root's direct entries are listed, not subfolders; listFiles gives null when the
        // directory cannot be read, which the loop treats as no files.
        File[] files = new File(SPFileUtil.getSdCardPath()).listFiles();
        for (int i = 0; null != files && i < files.length; i++) {
            for (String suffix : suffixes) {
                // The name is lowercased but the suffix is not, so only lowercase suffixes can
                // match; the break adds a file once even if several suffixes match.
                if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(suffix)) {
                    found.add(files[i].getAbsolutePath());
                    break;
                }
            }
        }
        // An empty result still shows the dialog, with no items to pick.
        singleChoice(activity, "请选择证书文件", found.toArray(new String[0]), -1, cb);
    }
}
