/*
 * Shows the anime list of either an author or a tag, chosen by the screen id extra, and delegates
 * loading, filtering, sorting and status changes to AuthorPresenter. The presenter answers through
 * showList, showTagInfoDialog, showLoader and goToMenu. The extras are read in onCreate. onResume
 * starts a load only while presenter.updateStarted is false. Search-text edits and sort-dialog
 * choices each ask the presenter for a fresh list. showList swaps the adapter data, keeps the
 * scroll position and refreshes the count header and the empty-state views.
 */
package lili.anime.kokkuri.presentation.screen.author

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_author.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.presentation.dialog.InfoErrorDialog
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.screen.about.AboutActivity
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.screen.seasons.SeasonsActivity
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.conceal
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.setVisible
import lili.anime.kokkuri.presentation.utils.show

class AuthorActivity : BaseActivity(), AuthorView, View.OnClickListener {
    companion object {
        const val AUTHOR_ID_EXTRA = "author_id"
        const val SCREEN_ID_EXTRA = "screen_id"
        /**
         * The same AUTHOR_ID_EXTRA key carries a tag id when screenId is SCREEN_TAG. onCreate
         * passes it to setTagId in that case.
         */
        fun start(context: Context, authorId: Int, screenId: Int) {
            context.startActivity(Intent(context, AuthorActivity::class.java).apply {
                putExtras(Bundle().apply {
                    putInt(AUTHOR_ID_EXTRA, authorId)
                    putInt(SCREEN_ID_EXTRA, screenId)
                })
            })
        }
    }

    private var authorId = 0
    private var screenId = 0
    private var sortType = Constants.SORT_RAIT_DOWN
    /**
     * Blocks repeated taps from opening AboutActivity more than once. goToAnime sets it, and
     * onResume clears it only when it starts a new load.
     */
    private var isNextChecked = false
    /**
     * Size of the last list shown. changeCount uses it for the tvCount text and for the empty
     * state.
     */
    private var animeCount = 0

    /**
     * Status and favorite changes go straight to the presenter. Image taps open the zoom view.
     * Anime taps pass through goToAnime's single-launch guard.
     */
    private val authorClickListener = object : AuthorAdapter.OnAuthorClickListener {
        override fun onStatusClick(animeId: Int, status: Int, item: Int) {
            presenter.setAnimeStatus(animeId, status)
        }

        override fun onFavoriteClick(animeId: Int, isFavorite: Boolean) {
            presenter.setAnimeFavorite(animeId, isFavorite)
        }

        override fun onImageClick(image: String) {
            showZoomImage(image)
        }

        override fun onAnimeClick(animeId: Int) {
            goToAnime(animeId)
        }

        override fun onPlayClick(animeId: Int) {
            SeasonsActivity.start(context, Constants.SCREEN_SEASONS, animeId)
        }
    }

    private var presenter = AuthorPresenter()
    /**
     * Kept as a field so showList can read the first visible position before replacing the data
     * and restore it afterwards.
     */
    private var linearLayoutManager = LinearLayoutManager(context)
    private var mAdapter = AuthorAdapter(authorClickListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_author)

        presenter.setView(this)

        // If the extras are missing, authorId and screenId stay at 0.
        intent.extras?.let {
            authorId = it.getInt(AUTHOR_ID_EXTRA, 0)
            screenId = it.getInt(SCREEN_ID_EXTRA, 0)
        }

        animeCount = 0

        // 1 - author screen, 2 - tag screen
        when (screenId) {
            // Author mode hides the info icon. Tag mode shows it and makes the info row call
            // presenter.showTagInfo, which replies through showTagInfoDialog.
            Constants.SCREEN_AUTHOR -> {
                presenter.setAuthorId(authorId)
                ivInfo.conceal()
            }
            Constants.SCREEN_TAG -> {
                presenter.setTagId(authorId)
                ivInfo.show()
                rlInfo.setOnClickListener { presenter.showTagInfo() }
            }
        }

        rvAnimes.adapter = mAdapter
        rvAnimes.layoutManager = linearLayoutManager
        rvAnimes.itemAnimator = DefaultItemAnimator()

        showAd()

        setListeners()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rlCount -> onSortClick()
            R.id.back -> back()
            R.id.backToMenu -> backToMain()
            R.id.ivSearch -> onSearchClick()
        }
    }

    private fun setListeners() {
        rlCount.setOnClickListener(this)
        back.setOnClickListener(this)
        backToMenu.setOnClickListener(this)
        ivSearch.setOnClickListener(this)

        // Every edit re-queries the presenter with the lowercased text. While the text is
        // non-empty, the search icon becomes a close icon, so the same button clears the field
        // through onSearchClick.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                ivSearch.setImageResource(if (s.isNotEmpty()) R.drawable.ic_close else R.drawable.search)
                presenter.getAnimeList(etSearch.text.toString().toLowerCase())
            }
        })
        // The search key only hides the keyboard and consumes the event, because filtering already
        // ran in afterTextChanged. Other actions return false so default handling still runs.
        etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard()
                    return true
                }
                return false
            }
        })
    }

    private fun goToAnime(id: Int) {
        if (!isNextChecked) {
            isNextChecked = true
            AboutActivity.start(context, id)
        }
    }

    /**
     * With an empty query, an empty list hides the header and shows not_recomendation. With a
     * query, the header stays visible, the count is reset to 0 and not_found_anime_all is shown.
     */
    private fun setNotFoundVisible(flag: Boolean) {
        if (flag) {
            empty.show()
            if (etSearch.text.toString().isEmpty()) {
                top.hide()
                tvEmpty.text = getString(R.string.not_recomendation)
            } else {
                top.show()
                animeCount = 0
                changeCount()
                tvEmpty.text = getString(R.string.not_found_anime_all)
            }
        } else {
            top.show()
            empty.hide()
        }
    }

    /**
     * Clearing the text fires afterTextChanged, which reloads the unfiltered list and restores the
     * search icon.
     */
    private fun onSearchClick() {
        if (etSearch.text.toString().isNotEmpty()) {
            etSearch.setText("")
        }
    }

    private fun backToMain() {
        presenter.goToMenu()
    }

    private fun back() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearSubscriptions()
    }

    override fun onResume() {
        super.onResume()

        // Passes the current search text so that a query still in the field stays applied. Unlike
        // the text watcher, this path does not lowercase the text.
        if (!presenter.updateStarted) {
            presenter.updateStarted = true
            isNextChecked = false

            when (screenId) {
                Constants.SCREEN_AUTHOR -> {
                    presenter.getAllAuthorAnimeList(etSearch.text.toString())
                }
                Constants.SCREEN_TAG -> {
                    presenter.getAllTagAnimeList(etSearch.text.toString())
                }
            }
        }
    }

    /**
     * Builds tvCount from found_count, and takes tvInfo from the presenter's author or tag name.
     * Any other screenId hides the info card. When the count is 0, it repeats the empty-state
     * choice from setNotFoundVisible.
     */
    private fun changeCount() {
        tvCount.text = getString(R.string.found_count, animeCount)
        when (screenId) {
            Constants.SCREEN_AUTHOR -> tvInfo.text = presenter.authorName
            Constants.SCREEN_TAG -> tvInfo.text = presenter.tagName
            else -> cvInfo.hide()
        }
        if (animeCount == 0) {
            empty.show()
            if (etSearch.text.toString().isEmpty()) {
                top.hide()
                tvEmpty.text = getString(R.string.not_recomendation)
            } else {
                top.show()
                tvEmpty.text = getString(R.string.not_found_anime_all)
            }
        }
    }

    override fun goToMenu() {
        MainActivity.start(this)
    }

    /**
     * The presenter re-sorts using the current search text. Both id orders share one icon, and any
     * unknown sortType shows the rating-down icon.
     */
    private fun makeSort() {
        presenter.makeSort(sortType, etSearch.text.toString())
        sort.setImageResource(
            when (sortType) {
                Constants.SORT_RAIT_UP -> R.drawable.ic_sort_raiting_up_active
                Constants.SORT_NAME_RUS_AYA -> R.drawable.ic_sort_aya_active
                Constants.SORT_NAME_RUS_YAA -> R.drawable.ic_sort_yaa_active
                Constants.SORT_NAME_JAP_AZ -> R.drawable.ic_sort_az_active
                Constants.SORT_NAME_JAP_ZA -> R.drawable.ic_sort_za_active
                Constants.SORT_YEAR_DOWN -> R.drawable.ic_sort_year_down_active
                Constants.SORT_YEAR_UP -> R.drawable.ic_sort_year_up_active
                Constants.SORT_ID_LAST, Constants.SORT_ID_FIRST -> R.drawable.ic_sort_id_active
                Constants.SORT_TAG_COUNT -> R.drawable.ic_sort_tag_active
                else -> R.drawable.ic_sort_raiting_down_active
            }
        )
    }

    /**
     * The dialog opens on the current sortType. The field is updated before makeSort runs, because
     * makeSort reads the field rather than a parameter.
     */
    private fun onSortClick() {
        SortDialog(this, this.sortType, true, false, false).apply {
            setOnSortCheckedListener(object : SortDialog.OnSortCheckedListener {
                override fun onCheck(sortType: Int) {
                    this@AuthorActivity.sortType = sortType
                    makeSort()
                }
            })
        }.show()
    }

    /**
     * The first visible position is read before the adapter is swapped, and the list is scrolled
     * back to it afterwards. For example, if position 7 was at the top before a re-sort, position
     * 7 is brought back into view. The count is set from the new list before changeCount runs.
     */
    override fun showList(list: List<Anime>) {
        val pos = linearLayoutManager.findFirstVisibleItemPosition()
        setNotFoundVisible(list.isEmpty())
        mAdapter.changeList(list)
        animeCount = list.size
        changeCount()
        linearLayoutManager.scrollToPosition(pos)
    }

    override fun showTagInfoDialog(title: String, message: String) {
        InfoErrorDialog(context, title, message, getString(R.string.dialog_understand)).show()
    }

    override fun showLoader(isShow: Boolean) {
        loader.setVisible(isShow)
    }
}
