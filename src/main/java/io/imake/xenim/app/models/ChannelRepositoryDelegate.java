/*
 * Callback that ChannelRepository.load calls after applying the saved selection.
 */
package io.imake.xenim.app.models;

public interface ChannelRepositoryDelegate {
    void OnRefresh();
}
