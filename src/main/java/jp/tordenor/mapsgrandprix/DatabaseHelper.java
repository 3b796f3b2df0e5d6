package jp.tordenor.mapsgrandprix;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a read-only SQLite file copied from the asset circuit.sqlite to the app database path
 * under the name "circuit".
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "circuit";
    private static final String SRC_DATABASE_NAME = "circuit.sqlite";
    private static final int DATABASE_VERSION = 1;

    private final Context context;
    private SQLiteDatabase mDataBase;
    private final File databasePath;

    /**
     * コンストラクタ
     * @param context アクティビティのコンテキスト
     * @param isCopy データベースをコピーするかどうか
     */
    public DatabaseHelper(Context context, boolean isCopy) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.databasePath = context.getDatabasePath(DATABASE_NAME);

        // When isCopy is true, the asset overwrites the existing file on every construction, and
        // copy failures are silently dropped.
        if (isCopy) {
            try {
                copyDatabase();
            } catch (IOException e) {

            }
        }
    }

    /**
     * データベースを開く
     * @return 開いたデータベースファイル
     * @throws SQLException
     */
    public SQLiteDatabase openDatabase() throws SQLException {
        //Open the database
        try {
            // Ensures the file exists before opening it. A failed copy surfaces as an Error, not
            // as an SQLException.
            createEmptyDatabase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        // NO_LOCALIZED_COLLATORS lets a copied file open without the android_metadata locale
        // table.
        mDataBase = SQLiteDatabase.openDatabase(databasePath.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
        return mDataBase;
    }

    /**
     * DBをアセットからコピーする
     * @throws IOException
     */
    public void createEmptyDatabase() throws IOException {
        boolean dbExist = checkDatabaseExists();

        // getReadableDatabase first creates the database directory and an empty file, which the
        // copy then overwrites.
        if(!dbExist){
            //By calling this method and empty database will be created into the default system path of your application
            //so we are going to be able to overwrite that database with our database.
            this.getReadableDatabase();

            try {
                copyDatabase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * DBが存在するか調べる
     * @return 存在すればtrue
     */
    private boolean checkDatabaseExists() {
        SQLiteDatabase checkDb = null;

        try{
            // Existence means "opens as a database", so a corrupt file also throws SQLiteException
            // and counts as missing.
            checkDb = SQLiteDatabase.openDatabase(databasePath.toString(), null, SQLiteDatabase.OPEN_READONLY);
        }catch(SQLiteException e){
            // database doesn't exist yet.
        }

        if(checkDb != null){
            checkDb.close();
        }

        return checkDb != null ? true : false;
    }

    /**
     * アプリケーションが提供するデータベースファイルから複製したファイルをストリームに出力する。
     * 出力する空のデータベースを開き、ローカルにコピーしたデータベースからバイト単位でデータを転送する。
     * */
    private void copyDatabase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = context.getAssets().open(SRC_DATABASE_NAME);
        OutputStream myOutput = null;

        try {
            //Open the empty db as the output stream
            myOutput = new FileOutputStream(databasePath);

            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and a 0-byte read also ends the loop.
            while ((length = myInput.read(buffer)) > 0){
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            //Close the streams, also when the copy fails
            if (myOutput != null)
                myOutput.close();
            myInput.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i2) {
        // The copied asset already holds the current tables, so an upgrade does what a creation does.
        onCreate(db);
    }
}
