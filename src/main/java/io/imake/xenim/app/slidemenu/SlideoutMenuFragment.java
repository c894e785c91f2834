/*
 * Shows the channel list in a slide-out menu and lets the user toggle each channel's push state,
 * pick whitelist or blacklist mode, and flip all channels at once with a global checkbox.
 * onCreateView takes the shared ChannelRepository from App, registers this fragment as its
 * delegate, and builds the adapter and listeners. Each change goes to the repository, then calls
 * notifyDataSetChanged and, for most changes, syncGlobalPNState to redraw. The fields are only set
 * in onCreateView, so the other methods need it to have run first. State is saved on pause or
 * through onHidden.
 */
package io.imake.xenim.app.slidemenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import io.imake.xenim.App;
import io.imake.xenim.R;
import io.imake.xenim.app.lists.ChannelArrayAdapter;
import io.imake.xenim.app.models.Channel;
import io.imake.xenim.app.models.ChannelRepository;
import io.imake.xenim.app.models.ChannelRepositoryDelegate;

public class SlideoutMenuFragment extends Fragment implements AdapterView.OnItemClickListener, ChannelRepositoryDelegate {

    private static final String TAG = "xenim_SlideoutMenuFragment";
    /**
     * Holds the most recently constructed fragment, since the constructor assigns it.
     */
    private static SlideoutMenuFragment instance = null;
    private ChannelRepository channelRepository = null;
    private ArrayAdapter<Channel> adapter = null;
    private CheckBox cbGlobalPNState = null;

    public SlideoutMenuFragment() {
        super();
        instance = this;
    }

    public static SlideoutMenuFragment getInstance()
    {
        // If none exists yet, the new fragment stores itself through the constructor, so later
        // calls return that same object.
        return instance == null ? new SlideoutMenuFragment() : instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        channelRepository = ((App) getActivity().getApplication()).getChannelRepository();
        // The repository's OnRefresh callback uses adapter, which is only assigned on the next
        // line.
        channelRepository.setDelegate(this);
        adapter = new ChannelArrayAdapter(getActivity(), channelRepository.getList());

        // Inflate the layout for this fragment
        final View slidingview = inflater.inflate(R.layout.slidingmenu_layout, null);
        cbGlobalPNState = (CheckBox)slidingview.findViewById(R.id.cbGlobalPNState);
        ListView listView = (ListView)slidingview.findViewById(R.id.listChannels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        final RadioGroup rg_push_mode = (RadioGroup) slidingview.findViewById(R.id.rg_push_mode);

        // With a null mode neither radio button is checked.
        if(channelRepository.getMode() != null){

            if(channelRepository.getMode() == ChannelRepository.PushChannelMode.WHITELIST) {
                rg_push_mode.check(R.id.mode_whitelist);
            } else {
                rg_push_mode.check(R.id.mode_blacklist);
            }
        }

        rg_push_mode.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
                RadioButton checkedRadioButton = (RadioButton)rg_push_mode.findViewById(checkedId);
                // only react to changes made by the user, not to programmatic checks
                if (checkedRadioButton.isPressed()) {
                    switch (checkedRadioButton.getId()) {
                        case R.id.mode_whitelist:
                            channelRepository.setMode(ChannelRepository.PushChannelMode.WHITELIST);
                            break;
                        case R.id.mode_blacklist:
                            channelRepository.setMode(ChannelRepository.PushChannelMode.BLACKLIST);
                            break;
                        default:
                            break;
                    }
                    // switching the mode inverts the meaning of each channel's state
                    channelRepository.invertState();
                    adapter.notifyDataSetChanged();
                    syncGlobalPNState();
                }
            }
        });

        cbGlobalPNState.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // In whitelist mode a checked box makes every channel active. In any other mode,
                // including a null mode, it makes every channel inactive.
                if (channelRepository.getMode() == ChannelRepository.PushChannelMode.WHITELIST) {
                    channelRepository.setAllActive(cbGlobalPNState.isChecked());
                } else {
                    channelRepository.setAllActive(!cbGlobalPNState.isChecked());
                }
                // The global checkbox is not re-synced here, because its new state already matches
                // the change just applied.
                adapter.notifyDataSetChanged();
            }
        });

        // sync global pn switch
        syncGlobalPNState();

        return slidingview;
    }

    /**
     * Sets the box to match the click rule. In whitelist mode it is checked if any channel is
     * active, and otherwise if any channel is inactive. For example, in blacklist mode with one of
     * three channels inactive, the box is checked.
     */
    private void syncGlobalPNState() {
        if(channelRepository.getMode() == ChannelRepository.PushChannelMode.WHITELIST) {
            if(channelRepository.hasActiveChannel() ) {
                cbGlobalPNState.setChecked(true);
            } else {
                cbGlobalPNState.setChecked(false);
            }
        } else {
            if(channelRepository.hasInactiveChannel() ) {
                cbGlobalPNState.setChecked(true);
            } else {
                cbGlobalPNState.setChecked(false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        // The click position is used as an index into channelRepository.data, so the adapter's
        // rows must stay in the same order as that list.
        channelRepository.data.get(i).setActive(!channelRepository.data.get(i).isActive());
        adapter.notifyDataSetChanged();

        syncGlobalPNState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the toggled states and mode so they are kept when the fragment stops.
        channelRepository.save();
    }

    public void onHidden() {
        // Performs the same save as onPause, without going through the Fragment lifecycle.
        channelRepository.save();
    }

    @Override
    public void OnRefresh() {
        // The channels may arrive after the list was made.
        adapter.notifyDataSetChanged();
        syncGlobalPNState();
    }
}
