package org.shredzone.flattr4j;

import java.util.Collection;
import java.util.List;

import org.shredzone.flattr4j.connector.RateLimit;
import org.shredzone.flattr4j.exception.FlattrException;
import org.shredzone.flattr4j.model.Activity;
import org.shredzone.flattr4j.model.AutoSubmission;
import org.shredzone.flattr4j.model.Category;
import org.shredzone.flattr4j.model.Flattr;
import org.shredzone.flattr4j.model.Language;
import org.shredzone.flattr4j.model.SearchQuery;
import org.shredzone.flattr4j.model.SearchResult;
import org.shredzone.flattr4j.model.Thing;
import org.shredzone.flattr4j.model.ThingId;
import org.shredzone.flattr4j.model.User;
import org.shredzone.flattr4j.model.UserId;

/**
 * Public Flattr4j features which can be requested <b>without</b> OAuth access token. Those
 * features include public information about users, things, flattrs and categories.
 */
public interface OpenService {

    /**
     * Query the {@link User} by their {@link UserId}.
     *
     * @param id
     *            {@link UserId} of the {@link User} to query
     * @return {@link User} that could be found, or {@code null} if not found
     * @throws FlattrException
     */
    public User getUser(UserId id) throws FlattrException;

    /**
     * Returns list of {@link Flattr}s done by {@link User}.
     *
     * @param id
     *            {@link UserId} of the {@link User} which has done the flattrs
     * @return list of {@link Flattr}, maybe empty
     * @throws FlattrException
     */
    public List<Flattr> getFlattrs(UserId id) throws FlattrException;

    /**
     * Returns a limited list of {@link Flattr}s done by {@link User}.
     *
     * @param id
     *            {@link UserId} of the {@link User} which has done the flattrs
     * @param limit
     *            Maximum number of {@link Flattr}s to return, maybe {@code null}
     * @param offset
     *            Offset in the list of all flattrs (maybe {@code null} to start at
     *            beginning)
     * @return list of {@link Flattr}, maybe empty
     * @throws FlattrException
     */
    public List<Flattr> getFlattrs(UserId id, Integer limit, Integer offset)
            throws FlattrException;


    /**
     * Returns list of {@link Flattr}s done to the {@link org.shredzone.flattr4j.model.Thing}.
     *
     * @param id
     *            {@link ThingId} of the thing
     * @return list of {@link Flattr}, maybe empty
     * @throws FlattrException
     */
    public List<Flattr> getFlattrs(ThingId id) throws FlattrException;

    /**
     * Returns a limited list of {@link Flattr}s done to the
     * {@link org.shredzone.flattr4j.model.Thing}.
     *
     * @param id
     *            {@link ThingId} of the thing
     * @param limit
     *            Maximum number of {@link Flattr}s to return, maybe {@code null}
     * @param offset
     *            Offset in the list of all flattrs (maybe {@code null} to start at
     *            beginning)
     * @return list of {@link Flattr}, maybe empty
     * @throws FlattrException
     */
    public List<Flattr> getFlattrs(ThingId id, Integer limit, Integer offset)
            throws FlattrException;


    /**
     * Query for searching things using {@link SearchQuery}.
     *
     * @param query
     *            {@link SearchQuery} object which contains search parameters.
     * @param limit
     *            Maximum number of things to return, maybe {@code null}
     * @param offset
     *            Offset in the list of all results (maybe {@code null} to start at
     *            beginning)
     * @return {@link SearchResult} of the search
     * @throws FlattrException
     */
    public SearchResult searchThings(SearchQuery query, Integer limit, Integer offset)
            throws FlattrException;

    /**
     * Retrieves list of things owned by a {@link User}.
     *
     * @param id
     *            {@link UserId} of {@link User} which owns the things
     * @return a list of things, empty if none found, {@code null} if none are available
     * @throws FlattrException
     */
    public List<Thing> getThings(UserId id) throws FlattrException;


    /**
     * Retrieves a limited list of things owned by a {@link User}.
     *
     * @param id
     *            {@link UserId} of {@link User} which owns the things
     * @param limit
     *            Maximum number of things to return, maybe {@code null}
     * @param offset
     *            Offset in the list of all things (maybe {@code null} to start at
     *            beginning)
     * @return a list of things, empty if none found, {@code null} if none are available
     * @throws FlattrException
     */
    public List<Thing> getThings(UserId id, Integer limit, Integer offset)
            throws FlattrException;

    /**
     * Retrieves the things with the given ids.
     *
     * @param ids
     *            {@link ThingId}s of the requested things
     * @return list of {@link Thing}s
     * @throws FlattrException
     */
    public List<Thing> getThings(Collection<ThingId> ids) throws FlattrException;

    /**
     * Returns list of activities related to the given user.
     *
     * @param id
     *            {@link UserId} of the {@link User}
     * @param type
     *            Type of activity (maybe {@code null})
     * @return list of {@link Activity}
     * @throws FlattrException
     */
    public List<Activity> getActivities(UserId id, Activity.Type type)
            throws FlattrException;

    /**
     * Returns list of categories.
     *
     * @return list of {@link Category}s
     * @throws FlattrException
     */
    public List<Category> getCategories() throws FlattrException;

    /**
     * Returns list of languages.
     *
     * @return list of {@link Language}s
     * @throws FlattrException
     */
    public List<Language> getLanguages() throws FlattrException;



    /**
     * Loads a {@link Thing}, using its {@link ThingId}.
     *
     * @param id
     *            {@link ThingId} of the requested {@link Thing}
     * @return requested {@link Thing}
     * @throws FlattrException
     */
    public Thing getThing(ThingId id) throws FlattrException;

    /**
     * Loads a Flattr'able {@link Thing}, using its URL.
     *
     * @param thingUrl
     *            Url of the wanted {@link Thing}
     * @return {@link Thing} that could be found
     * @throws FlattrException
     */
    public Thing getThingByUrl(String thingUrl) throws FlattrException;

    /**
     * Loads a Flattr'able {@link Thing} representing an {@link AutoSubmission}, using the
     * original auto-submitted URL.
     *
     * @param sub
     *            {@link AutoSubmission} of the wanted {@link Thing}
     * @return {@link Thing} that could be found
     * @throws FlattrException
     */
    public Thing getThingBySubmission(AutoSubmission sub) throws FlattrException;


    /**
     * Returns the rate limit reported by the last request.
     *
     * @return rate limit status, or {@code null} if the information is not available
     */
    public RateLimit getLastRateLimit();


    /**
     * Returns the current rate limit.
     * <p>
     * This method executes a Flattr request just for the sake of this information. It is better to
     * call {@link #getLastRateLimit()} for attached information.
     *
     * @return current rate limit status, or {@code null} if the information is not available
     */
    public RateLimit getCurrentRateLimit() throws FlattrException;

    /**
     * Checks if full mode is enabled. See {@link #setFullMode(boolean)} for details.
     */
    public boolean isFullMode();

    /**
     * Turns the object representing {@link #getUser(UserId) Users},
     * {@link #getThing(ThingId) Things} etc into a full mode. In full mode, this {@link OpenService}
     * may request more data of the returned object.
     *
     * @param fullMode
     *            {@code true}: enable full mode, {@code false}: enable short mode (or return
     *            minimal data, if it's the only mode available)
     */
    public void setFullMode(final boolean fullMode);

}
