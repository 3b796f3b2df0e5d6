/*
 * Builds a KML tour in stages: text collects in a static buffer, is flushed to the private file
 * tmp.txt, and is finally copied whole to a kmlz folder on external storage. Construction writes
 * the header and truncates tmp.txt; kmlAddFlyTo and kmlAddWait only grow the buffer; addData and
 * saveFooter append the buffer to tmp.txt and empty it; copyKmlFile then overwrites the external
 * file with all of tmp.txt. Text still in the buffer is missing from the copy, so saveFooter must
 * run before copyKmlFile for the copy to include the closing part. readAssetsFile stands apart and
 * returns the bundled template.kml as text.
 */
package jp.tordenor.mapsgrandprix;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class KmlFileUtil {

    /**
     * These fields are static, so all instances share one context, one file name and one buffer;
     * constructing another instance replaces them and restarts tmp.txt with a new header.
     */
    static Context context;
    static String fnam;
    static String kmlData;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param fnam ファイル名
     */
    public KmlFileUtil(Context context, String fnam) {
        this.context = context;
        // The .kml suffix is added here, so callers pass the bare name; the same name goes into
        // the tour's name element and the external path.
        this.fnam = fnam + ".kml";

        saveHeader();
    }

    /**
     * ヘッダ部作成
     */
    private void saveHeader() {
        kmlData = context.getString(R.string.kml_header);
        kmlData += "<gx:Tour><name>" + fnam + "</name><gx:Playlist>\n";

        // false truncates tmp.txt, dropping any tour left from an earlier run.
        saveLocalFile(false);
    }

    /**
     * フッダー部の追加
     */
    public void saveFooter() {
        kmlData += context.getString(R.string.kml_footer);
        saveLocalFile(true);
    }

    /**
     * kml情報の一時保存文字列に単一情報を追加
     *
     * @param duration 遷移までの時間[sec]
     * @param point 遷移位置情報
     * @param dir 向き
     * @param alt 高度[m]
     * @param tilt 角度[度]
     * @param mode スムースモード
     */
    public void kmlAddFlyTo(double duration, LatLng point, double dir, int alt, int tilt, boolean mode)
    {
        double cdir = dir;

        // A zero duration adds nothing at all, not even the LookAt.
        if (!(duration == 0)) {
            // 360度以上と0度未満にならないようにする
            if (dir > 360) cdir = dir - 360;
            // Each bound is corrected once: 370 becomes 10 and -30 becomes 330, while 0 and 360
            // pass unchanged.
            if (dir < 0) cdir = dir + 360;
            kmlData += "<gx:FlyTo><gx:duration>" + Double.toString(duration) + "</gx:duration>\n";
            if (mode) kmlData += "<gx:flyToMode>smooth</gx:flyToMode>\n";
            kmlData += "<LookAt><longitude>" + Double.toString(point.longitude) +
                    "</longitude>\n";
            kmlData += "<latitude>" + Double.toString(point.latitude) + "</latitude>\n";
            kmlData += "<altitude>" + Integer.toString(alt) + "</altitude>\n";
            kmlData += "<heading>" + Double.toString(cdir) + "</heading>\n";
            kmlData += "<tilt>" + Integer.toString(tilt) + "</tilt>\n";
            kmlData += "<altitudeMode>relativeToGround</altitudeMode></LookAt></gx:FlyTo>\n";
        }
    }

    /**
     * 待ち時間タグのkml情報を文字列に追加する．
     * @param time 待ち時間[sec]
     */
    public void kmlAddWait(double time)
    {
        kmlData += "<gx:Wait><gx:duration>" + time + "</gx:duration></gx:Wait>\n";
    }

    /**
     * ファイルに書き込む
     */
    public void addData() {
        saveLocalFile(true);
    }

    /**
     * アプリ内部の"tmp.txt"にデータ文字列を保存する
     * @param isAppend 追記するか，追記しないか
     */
    private void saveLocalFile(boolean isAppend) {

        try {
            OutputStream out;
            // アプリ内部のファイルにデータを保存する
            if (isAppend) {
                // 追記
                out = context.openFileOutput("tmp.txt", Context.MODE_PRIVATE | Context.MODE_APPEND);
            } else {
                // 新規（ファイルが存在すれば上書き）
                out = context.openFileOutput("tmp.txt", Context.MODE_PRIVATE);
            }
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.append(kmlData);
            writer.close();
            // The buffer is emptied only after a successful write, so after an IOException the
            // same text is written again, along with newer text, on the next save.
            kmlData = "";
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * アセットのKMLファイルから文字列データを取得する
     * @param assets テンプレートのkmlファイル
     * @return KMLファイルの中身の文字列データ
     */
    public static String readAssetsFile(AssetManager assets)
    {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();

        try {
            InputStream is = assets.open("template.kml");
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line is re-terminated with \n, the last
                // one included.
                builder.append(line + "\n");
            }
        } catch (IOException e) {
            // 読み込めた分までを返す
        }
        finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
            }

        }
        return builder.toString();
    }

    /**
     * SDカードの"/kmlz/[ファイル名].kml"にデータ文字列を保存する
     * @param str データ
     * @param isAppend 追記するか，追記しないか
     * @return 保存成功はtrue
     */
    private static boolean saveKmlFile(String str, boolean isAppend) {
        boolean isSave = false;

        // 保存フォルダのパス
        String saveFile = Environment.getExternalStorageDirectory().getPath()
                + "/kmlz/" + fnam;

        // 保存ファイルオブジェクト
        File file = new File(saveFile);
        // mkdir creates only the kmlz folder itself, not any missing parent above it.
        file.getParentFile().mkdir();

        try {
            // ファイル書き込み
            FileOutputStream fos = new FileOutputStream(file, isAppend);
            OutputStreamWriter osw
                    = new OutputStreamWriter(fos, "UTF-8");
            PrintWriter pw = new PrintWriter(osw);
            pw.append(str);
            pw.close();
            osw.close();
            fos.close();
            // Any exception from opening or writing leaves this false, and that is what the caller
            // receives.
            isSave = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isSave;
    }

    /**
     * データをLocalからSDカードにコピーする
     * @return 保存成功はtrue
     */
    public boolean copyKmlFile() {
        // The SD file is overwritten with the whole of tmp.txt.
        return saveKmlFile(readLocalFile(this.context), false);
    }

    /**
     * ローカルのtmp.txtファイルを読込み、中身を文字列で取得する
     * @return tmp.txtの中身の文字列
     */
    private static String readLocalFile(Context context) {

        InputStream in;
        // A missing or unreadable tmp.txt yields an empty string, or the lines read before the
        // error.
        String str = "";

        try {
            in = context.openFileInput("tmp.txt");

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                // Line endings come out as \n whatever the file held.
                str += line;
                str += "\n";

            }

            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return str;
    }
}
