/*
 * Shows the current user's breeders in a searchable list and opens screens to add a breeder or
 * view one. Data flows from BreederViewModel's LiveData into BreederRecyclerAdapter, and
 * loadBreederList starts each fetch. That fetch runs when the view is created, when the add or
 * details screen returns RESULT_OK, and when a DeletePost event arrives over EventBus. Observers
 * are bound in onViewCreated to the view's lifecycle, while the EventBus subscription spans
 * onCreate to onDestroy. A loading flag swaps the progress layout and the list, and an error
 * message replaces the list with text.
 */
package com.velredor.app.ui.breeder

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.adapter.BreederRecyclerAdapter
import com.velredor.app.data.model.Breeder
import com.velredor.app.data.post.DeletePost
import com.velredor.app.ui.breeder.addbreeder.AddBreederActivity
import com.velredor.app.util.CustomTextWatcher
import com.velredor.app.util.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BreederListFragment : Fragment() {
    /**
     * Set in initRecyclerView, so it stays null until the first view exists; the ?. calls
     * elsewhere do nothing until then.
     */
    var recyclerAdapter: BreederRecyclerAdapter? = null

    companion object {
        @JvmStatic
        fun newInstance() =
            BreederListFragment().apply {
                // The arguments are an empty Bundle; nothing in this class reads them.
                arguments = Bundle()
            }
    }

    /**
     * Resolved on first use against this fragment's own ViewModelStore, so the ViewModel belongs
     * to the fragment rather than to its host activity.
     */
    private val breederViewModel: BreederViewModel by lazy {
        ViewModelProvider(
            viewModelStore,
            BreederViewModelFactory()
        ).get(BreederViewModel::class.java)
    }

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is started. The list reloads only on RESULT_OK, so a cancelled details
     * screen leaves it unchanged.
     */
    private val resultLauncherEditBreeder: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                loadBreederList()
            }
        }

    /**
     * Same contract as the edit launcher, kept as its own registration for the add screen.
     */
    private val resultLauncherAddBreeder: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                loadBreederList()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_breeder, container, false)
    }

    // Breeders of the user's team take precedence over those of the owner; team "0" means no team
    private fun loadBreederList() {
        var currUser = Utils.getUser()
        // A team_id of null, "" or "0" falls back to the owner query.
        if (!currUser.team_id.isNullOrEmpty() && currUser.team_id != "0") {
            breederViewModel.getBreederByTeam(currUser.team_id!!)
        }else{
            // When the user id is also null, no request is made and the adapter keeps whatever
            // list it showed before.
            currUser.id?.let { breederViewModel.getBreederByOwner(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the fragment's whole life, because DeletePost events are posted from other
        // activities while this one is stopped. Each register pairs with the unregister in
        // onDestroy, because EventBus throws on a second registration.
        EventBus.getDefault().register(this);
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DeletePost) {
        loadBreederList()
    }

    private fun initMessageSubscriber() {
        // Bound to viewLifecycleOwner, so these observers are dropped when the view is destroyed
        // and added afresh in the next onViewCreated rather than piling up. A value of true shows
        // the progress layout and hides the list; false does the reverse.
        breederViewModel.loadingVisibility.observe(viewLifecycleOwner, Observer {
            if (it) {
                requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recycler_farm).visibility =
                    View.GONE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recycler_farm).visibility =
                    View.VISIBLE
            }
        })
        // An error hides the list and shows the message text in its place.
        breederViewModel.errorMessage.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<RecyclerView>(R.id.recycler_farm).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_error_message).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_error_message).text = it
        })
    }

    private fun initBreederSubscriber() {
        // Each new list replaces the adapter's data and redraws every row.
        breederViewModel.breederListLiveData.observe(viewLifecycleOwner, Observer {
            recyclerAdapter?.setBreederList(it)
            recyclerAdapter?.notifyDataSetChanged()
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initRecyclerView must run before the observers, because they write to recyclerAdapter
        // through ?. and would drop data while it is null.
        initRecyclerView()
        initOnClick()
        initBreederSubscriber()
        initMessageSubscriber()
        loadBreederList()

        initSearch()
    }

    private fun initRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler_farm).layoutManager =
            linearLayoutManager
        // A fixed size lets RecyclerView skip re-measuring itself when notifyDataSetChanged
        // changes its content.
        requireView().findViewById<RecyclerView>(R.id.recycler_farm).setHasFixedSize(true)

        val itemDecoration =
            DividerItemDecoration(context, linearLayoutManager.orientation)
        requireView().findViewById<RecyclerView>(R.id.recycler_farm).addItemDecoration(itemDecoration)

        recyclerAdapter =
            BreederRecyclerAdapter(object : BreederRecyclerAdapter.OnListItemClickedListener {
                override fun onClick(view: View) {
                    // The adapter passes only the row view, so its position is looked up from the
                    // RecyclerView.
                    var position: Int =
                        requireView().findViewById<RecyclerView>(R.id.recycler_farm)
                            .getChildAdapterPosition(
                                view
                            )
                    gotoBreederDetails(position)
                }
            })

        requireView().findViewById<RecyclerView>(R.id.recycler_farm).adapter = recyclerAdapter
    }

    private fun gotoBreederDetails(position: Int) {
        // The Breeder is put into the intent under "breeder", so its type must be one that
        // putExtra accepts, such as Parcelable or Serializable.
        val breeder: Breeder = recyclerAdapter!!.getItem(position)

        val intent = Intent(requireActivity(), BreederDetailsActivity::class.java)
        intent.putExtra("breeder", breeder)
        // Launched through the edit launcher, so a RESULT_OK from the details screen reloads the
        // list.
        resultLauncherEditBreeder.launch(intent)
    }

    private fun startAddBreederActivityForResult(){
        val intent = Intent(requireActivity(), AddBreederActivity::class.java)
        resultLauncherAddBreeder.launch(intent)
    }

    private fun initOnClick() {
        requireView().findViewById<ImageButton>(R.id.btn_add_breeder).setOnClickListener {
            startAddBreederActivityForResult()
        }
    }

    private fun initSearch() {
        requireView().findViewById<EditText>(R.id.et_breeder_search)
            .addTextChangedListener(object : CustomTextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    super.afterTextChanged(s)
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    super.beforeTextChanged(s, start, count, after)
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each change passes the whole current text to the adapter's filter; the other
                    // two callbacks only defer to CustomTextWatcher's defaults.
                    recyclerAdapter?.filter?.filter(s)
                }

            })

    }

}
