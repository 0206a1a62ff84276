/*
 * Uses a ListView as the whole screen and rebuilds its adapter from the asset folder on creation
 * and after each import. The Import menu item launches GetContent for any type. The returned uri
 * is copied into the folder under its display name, overwriting a file of the same name.
 */
package v2ray.ui

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.activity.result.contract.ActivityResultContracts
import com.tinypanda.vpn.R
import v2ray.util.Utils
import java.io.File

/** Lists the core's asset files with their sizes, and imports one chosen with the system file picker. */
class UserAssetActivity : BaseActivity() {
    private lateinit var listView: ListView
    private val assetDir by lazy { File(Utils.userAssetPath(this)) }
    /**
     * Registered in a field initializer, before the activity starts, as the result API requires. A
     * cancelled pick gives null and is ignored.
     */
    private val chooseFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importAsset(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listView = ListView(this)
        setContentView(listView)
        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.menu_import).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
            .setOnMenuItemClickListener { chooseFile.launch("*/*"); true }
        return true
    }

    /**
     * The name comes from the provider's display-name column, or from the uri's last path segment
     * when the query gives no row.
     */
    private fun importAsset(uri: Uri) {
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment!!
        contentResolver.openInputStream(uri)!!.use { input ->
            File(assetDir, name).outputStream().use { input.copyTo(it) }
        }
        refresh()
    }

    /**
     * Sorting by name makes the rows independent of listFiles' order. Each row is the name, two
     * spaces, then the formatted size.
     */
    private fun refresh() {
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            assetDir.listFiles()!!.sortedBy { it.name }.map { "${it.name}  ${Formatter.formatFileSize(this, it.length())}" })
    }
}
