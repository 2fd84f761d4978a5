/*
 * Shows a searchable, sortable list of seasons taken from the hosting LinkedActivity's presenter
 * and hands filtering and sorting to a LinkedSeasonsPresenter, with showList as the view callback
 * that draws a result list. onViewCreated binds the presenter, seeds it with the activity's
 * seasons and the current sort type, and wires the search field so each edit re-filters. onResume
 * and the sort dialog both go through makeSort, which updates the sort icon, re-sorts and
 * re-filters with the current query. Item clicks from StudioAdapter go to the presenter, the
 * activity, a video dialog or AboutSeasonActivity, and every host cast expects a LinkedActivity.
 */
package lili.anime.kokkuri.presentation.screen.linked.linkedseason

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.dialog.SortDialog
import lili.anime.kokkuri.presentation.dialog.VideoDialog
import lili.anime.kokkuri.presentation.screen.aboutseason.AboutSeasonActivity
import lili.anime.kokkuri.presentation.screen.linked.LinkedActivity
import lili.anime.kokkuri.presentation.screen.studio.StudioAdapter
import lili.anime.kokkuri.presentation.utils.BundleExtractorDelegate
import lili.anime.kokkuri.presentation.utils.Constants
import lili.anime.kokkuri.presentation.utils.Utils
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class LinkedSeasonsFragment : Fragment(), LinkedSeasonsView, View.OnClickListener {
  private val studioClickListener = object : StudioAdapter.OnStudioAdapterClickListener{
    override fun onStatusClick(seasonId: Int, status: Int, item: Int) {
      presenter.setSeasonStatus(seasonId, status)
    }

    override fun onImageClick(image: String) {
      val activity = getActivity() as LinkedActivity
      activity.onImageClick(image)
    }

    override fun onVideoClick(video: String) {
      showVideo(video)
    }

    // isNextChecked stops repeated taps from starting AboutSeasonActivity more than once; it stays
    // set until onResume clears it.
    override fun onSeasonClick(seasonId: Int) {
      if (!isNextChecked) {
        isNextChecked = true
        val activity = getActivity() as LinkedActivity
        AboutSeasonActivity.start(activity, seasonId)
      }
    }
  }
  private var isNextChecked = false
  /**
   * Changed only by the sort dialog and applied through makeSort.
   */
  private var sortType = Constants.SORT_RAIT_DOWN
  private lateinit var sites: Array<String>
  /**
   * Starts with an empty list; showList replaces its contents through changeList.
   */
  private var mAdapter: StudioAdapter = StudioAdapter(studioClickListener, mSeasonsList = ArrayList())
  // Season id from the fragment arguments, 0 when absent
  private val seasonId: Int by BundleExtractorDelegate { thisRef: Fragment ->
    val value = thisRef.arguments?.get(ARG_SEASON_ID) ?: 0
    // A value stored under the key with another type, such as a String, fails here instead of
    // being coerced.
    if (value !is Int) {
      throw ClassCastException("Property $ARG_SEASON_ID has different class type")
    }
    value
  }
  private var linearLayoutManager: LinearLayoutManager = LinearLayoutManager(context)
  private var presenter: LinkedSeasonsPresenter = LinkedSeasonsPresenter()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_linked, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    presenter.setView(this)
    // The view is set before seeding, and the seasons come from the activity's presenter rather
    // than being loaded here.
    presenter.setSeasonsList((getActivity() as LinkedActivity).presenter.seasonsList, sortType)

    requireView().findViewById<TextView>(R.id.tvEmpty).text = resources.getString(R.string.seasons_not_found)
    requireView().findViewById<EditText>(R.id.etSearch).hint = resources.getString(R.string.input_name_season)

    requireView().findViewById<RecyclerView>(R.id.rvList).adapter = mAdapter
    requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = linearLayoutManager
    requireView().findViewById<RecyclerView>(R.id.rvList).itemAnimator = DefaultItemAnimator()

    // Every edit swaps the search icon to a close icon while text is present and re-filters with
    // the full field text.
    requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable) {
        requireView().findViewById<ImageView>(R.id.ivSearch).setImageResource(if (s.isNotEmpty()) R.drawable.ic_close else R.drawable.search)
        presenter.showList(requireView().findViewById<EditText>(R.id.etSearch).text.toString())
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      }
    })

    requireView().findViewById<EditText>(R.id.etSearch).setOnEditorActionListener(object : TextView.OnEditorActionListener {
      override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          hideKeyboard()
        }
        // Returning false lets the default editor action handling run after the keyboard is
        // hidden.
        return false
      }

    })
    requireView().findViewById<RelativeLayout>(R.id.rlCount).setOnClickListener(this)
    requireView().findViewById<ImageView>(R.id.ivSearch).setOnClickListener(this)
  }

  override fun onClick(view: View?) {
    when (view?.id) {
      R.id.ivSearch -> {
        // ivSearch clears the query only when there is one; setText("") fires afterTextChanged,
        // which restores the search icon and re-filters with the empty query.
        if (requireView().findViewById<EditText>(R.id.etSearch).text.toString().isNotEmpty()) {
          requireView().findViewById<EditText>(R.id.etSearch).setText("")
        }
      }
      R.id.rlCount -> {
        showSortDialog()
      }
    }
  }

  fun showVideo(video: String) {
    // The predicate strips spaces and control characters from both ends, so a value like " \n"
    // becomes empty and no dialog opens.
    val trimmedVideo = video.trim { it <= ' ' }
    if (trimmedVideo.isNotEmpty()) {
      val activity = getActivity() as LinkedActivity
      val vd = VideoDialog(activity, trimmedVideo)
      vd.setOnDialogChooseClickListener(object : VideoDialog.OnDialogChooseClickListener {
        override fun onClick(site: String) {
          openUri(site)
        }
      })
      vd.show()
    }
  }

  fun openUri(site: String) {
    val i = Intent(Intent.ACTION_VIEW)
    i.data = Uri.parse(site)

    val title = getString(R.string.chooser_title)
    val chooser = Intent.createChooser(i, title)

    val manager = (getActivity() as LinkedActivity).packageManager
    // The plain intent, not the chooser, is checked, so when no app can open the URI nothing is
    // started.
    if (i.resolveActivity(manager) != null) {
      startActivity(chooser)
    }
  }


  override fun onResume() {
    super.onResume()
    // Clearing the guard here re-enables season clicks after returning from AboutSeasonActivity,
    // and makeSort redraws the list with the current sort and query.
    isNextChecked = false
    makeSort()
  }

  override fun showList(list: ArrayList<Season>) {
    // The first visible position is read before the data changes and restored afterwards, so
    // re-filtering does not jump back to the top.
    val position = linearLayoutManager.findFirstVisibleItemPosition()
    setNotFoundVisible(list.isEmpty())
    mAdapter.changeList(list, 0)
    // getQuantityString picks the plural form from list.size and also formats the same number into
    // the text, e.g. 3 seasons gives the form for three with "3" in it.
    requireView().findViewById<TextView>(R.id.count).text = context?.resources?.getQuantityString(R.plurals.found_count_seasons, list.size, list.size)
    linearLayoutManager.scrollToPosition(position)
  }

  /**
   * An empty result shows the empty card and hides rlCount, which also removes the way into the
   * sort dialog until results return.
   */
  private fun setNotFoundVisible(visible: Boolean) {
    if (visible) {
      requireView().findViewById<CardView>(R.id.empty).show()
      requireView().findViewById<RelativeLayout>(R.id.rlCount).hide()
    } else {
      requireView().findViewById<CardView>(R.id.empty).hide()
      requireView().findViewById<RelativeLayout>(R.id.rlCount).show()
    }
  }

  private fun hideKeyboard() {
    val activity = getActivity() as LinkedActivity
    Utils.hideKeyboard(activity)
  }

  private fun makeSort() {
    // SORT_ID_LAST and SORT_ID_FIRST share one icon; any unlisted value, including the default
    // SORT_RAIT_DOWN, falls to the rating-down icon.
    requireView().findViewById<ImageView>(R.id.sort).setImageResource(when (sortType) {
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
    })
    // Sorting runs before showList so the filtered list is drawn in the new order.
    presenter.makeSeasonsSort(sortType)
    presenter.showList(requireView().findViewById<EditText>(R.id.etSearch).text.toString())
  }

  private fun showSortDialog() {
    // The dialog opens on the current sortType with the id-first and tag-count choices turned off.
    val dialog = SortDialog(getActivity() as LinkedActivity, sortType, true, showIdFirstSort = false, showTagsCountSort = false)
    dialog.setOnSortCheckedListener(object : SortDialog.OnSortCheckedListener {
      override fun onCheck(requestSort: Int) {
        sortType = requestSort
        makeSort()
      }
    })
    dialog.show()
  }

  companion object {
    private const val ARG_SEASON_ID = "arg_season_id"

    /**
     * Stores seasonId as an Int, matching the type check in the seasonId delegate.
     */
    fun newInstance(seasonId: Int): LinkedSeasonsFragment {
      val fragment = LinkedSeasonsFragment()
      val bundle = Bundle()
      bundle.putInt(ARG_SEASON_ID, seasonId)
      fragment.arguments = bundle
      return fragment
    }
  }
}
