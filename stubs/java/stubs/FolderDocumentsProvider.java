package stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the system's documents provider, which the test host lacks: documents are the
 * files under a folder, each with its absolute path as its id. It answers only what FileUtil
 * asks. The start command and the tests register it for its authority, as the host would.
 */
public class FolderDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.ralbenex.mp.test.documents";

    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // A DocumentsProvider returns a cursor of its roots here; this one throws instead.
        throw new UnsupportedOperationException("FileUtil lists no roots");
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = new File(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        return addRow(new MatrixCursor(projection != null ? projection : COLUMNS), file);
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        // sortOrder is ignored, so children come in File.listFiles order, which is unspecified.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] files = new File(parentDocumentId).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            addRow(cursor, files[i]);
        }
        return cursor;
    }

    private static MatrixCursor addRow(MatrixCursor cursor, File file) {
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, file.getPath())
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length());
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // The cancellation signal is ignored.
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File from = new File(documentId);
        File to = new File(from.getParentFile(), displayName);
        if (!from.renameTo(to)) {
            throw new FileNotFoundException(documentId);
        }
        return to.getPath();
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!new File(documentId).delete()) {
            throw new FileNotFoundException(documentId);
        }
    }
}
