/*
 * Lets the user mark tags to include or exclude in an anime search whose AnimeSettings arrive as
 * an intent extra. onCreate reads the settings, wires the RecyclerView to TagsAdapter, then asks
 * TagsPresenter for tags, which come back through showResult. Adapter clicks go to the presenter,
 * which keeps the added and deleted tag ids. Next copies those ids into the settings and opens
 * FoundActivity. The search field filters the adapter locally and hides the choose-all box while a
 * query is typed.
 */
package lili.anime.kokkuri.presentation.screen.tags

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import kotlinx.android.synthetic.main.activity_tags.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.data.Tag
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.found.FoundActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.result.ResultActivity
import lili.anime.kokkuri.presentation.utils.setVisible

class TagsActivity : BaseActivity(), TagsView, View.OnClickListener {

    companion object {
        const val ANIME_SETTINGS_EXTRA = "ANIME_SETTINGS"
        /**
         * The settings travel as a Serializable under ANIME_SETTINGS_EXTRA, the key onCreate reads
         * back.
         */
        fun start(context: Context, animeSettings: AnimeSettings) {
            val intent = Intent(context, TagsActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable(ANIME_SETTINGS_EXTRA, animeSettings)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    /**
     * Must stay declared above mAdapter, whose initializer takes this listener.
     */
    private val tagsClickListener = object : TagsAdapter.OnTagAdapterClickListener {
        override fun onAddClick(tagId: Int, isAdded: Boolean) {
            presenter.setTagChecked(tagId, isAdded)
            // Turns the title back to black after onNextClick has colored it as a warning.
            tvChooseTitle.setTextColor(ContextCompat.getColor(context, R.color.black))
        }

        override fun onDeleteClick(tagId: Int, isDeleted: Boolean) {
            presenter.setTagDeleted(tagId, isDeleted)
        }
    }

    /**
     * Set once Next has opened FoundActivity, so further taps do nothing until onResume clears it.
     */
    private var isNextChecked = false
    private var presenter = TagsPresenter()
    private var animeSettings: AnimeSettings = AnimeSettings()
    private var mAdapter = TagsAdapter(tagsClickListener, this)
    private var linearLayoutManager = LinearLayoutManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tags)
        // The view is attached before getTags so the presenter can call back into showResult.
        presenter.setView(this)
        // The non-null cast throws if the extra is absent, so the activity must be launched
        // through start.
        animeSettings = intent.extras?.getSerializable(ANIME_SETTINGS_EXTRA) as AnimeSettings
        rvTags.adapter = mAdapter
        rvTags.layoutManager = linearLayoutManager
        rvTags.itemAnimator = DefaultItemAnimator()
        presenter.getTags()
        setListeners()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.next -> onNextClick()
            R.id.back -> finish()
            R.id.backToMenu -> presenter.goToMenu()
            R.id.ivSearch -> onSearchOrCloseClick()
        }
    }

    private fun setListeners() {
        ivSearch.setOnClickListener(this)
        back.setOnClickListener(this)
        backToMenu.setOnClickListener(this)
        next.setOnClickListener(this)
        cbChooseAll.setOnCheckedChangeListener { _, isChecked -> presenter.chooseAll(isChecked) }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(search: Editable) {
                ivSearch.setImageResource(if (search.isNotEmpty()) R.drawable.ic_close else R.drawable.search)
                // Filtering uses the lower-cased field text.
                mAdapter.filter(etSearch.text.toString().toLowerCase())
                // trim with this predicate strips every character up to space, so the choose-all
                // box shows only for a blank query.
                cbChooseAll.setVisible(etSearch.text.toString().trim { it <= ' ' }.isEmpty())
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // The search key only hides the keyboard and consumes the event; other actions are left to
        // default handling.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                true
            } else {
                false
            }
        }
    }

    /**
     * With no tags, or with any of ages, bases or statuses empty, the tag step is skipped: the
     * given ids are stored and ResultActivity opens with an empty list. The adapter is still
     * updated afterwards, since there is no return.
     */
    override fun showResult(tagList: ArrayList<Tag>, addedTags: ArrayList<Int>, deletedTags: ArrayList<Int>) {
        if (tagList.isEmpty() || animeSettings.ages.isEmpty()
                || animeSettings.bases.isEmpty() || animeSettings.statuses.isEmpty()) {
            animeSettings.addedTags = addedTags
            animeSettings.deletedTags = deletedTags
            ResultActivity.start(this, ArrayList(), animeSettings)
            finish()
        }
        mAdapter.changeList(tagList)
    }

    private fun onNextClick() {
        // At least one added tag is required; otherwise the title takes the warning color and
        // nothing opens.
        if (!isNextChecked) {
            val tags = presenter.addedTags
            if (tags.isNullOrEmpty()) {
                tvChooseTitle.setTextColor(ContextCompat.getColor(context, R.color.anons))
            } else {
                isNextChecked = true
                animeSettings.addedTags = presenter.addedTags
                animeSettings.deletedTags = presenter.deletedTags
                FoundActivity.start(this, animeSettings)
            }
        }
    }

    override fun goToMenu() {
        MainActivity.start(this)
    }

    override fun onResume() {
        super.onResume()
        // The first visible position is saved before showTags refreshes the list and restored
        // after it, so returning to this screen keeps the scroll place.
        val index = linearLayoutManager.findFirstVisibleItemPosition()
        presenter.showTags()
        linearLayoutManager.scrollToPosition(index)
        isNextChecked = false
    }

    private fun onSearchOrCloseClick() {
        // Clearing the text fires afterTextChanged, which restores the search icon, the full list
        // and the choose-all box; on empty text the tap does nothing.
        if (etSearch.text.toString().isNotEmpty()) {
            etSearch.setText("")
        }
    }

}
