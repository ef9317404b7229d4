/*
 * Searches Crowd for users or groups on behalf of a space. Each handler first resolves the space
 * key through SpaceAwareRestResource and checks permission to read it. It then queries
 * CrowdService from offset zero for at most MAX_SEARCH_RESULTS entries. User hits become
 * EntityPermissionTransport objects carrying name, display name and profile picture URI, while
 * group hits are returned as plain names.
 */
package com.normevio.lockpoint.rest;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.normevio.lockpoint.rest.transport.EntityPermissionTransport;
import com.normevio.lockpoint.rest.transport.RestResultWithPayload;
import com.normevio.lockpoint.util.LockpointUtil;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/search")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
public class LockpointSearchRestResource extends SpaceAwareRestResource {

    /**
     * This caps the hits per search, and neither endpoint takes an offset, so entries past the
     * first 100 cannot be reached.
     */
    private static final int MAX_SEARCH_RESULTS = 100;

    private UserAccessor userAccessor;
    private CrowdService crowdService;


    @Inject
    public LockpointSearchRestResource(
            @ComponentImport SpaceManager spaceManager,
            @ComponentImport UserAccessor userAccessor,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport CrowdService crowdService,
            @ComponentImport PermissionManager permissionManager, LockpointUtil lockpointUtil) {
        super(lockpointUtil, spaceManager, i18nResolver, permissionManager);
        this.crowdService = crowdService;
        this.userAccessor = userAccessor;
    }


    @GET
    @Path("/user")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response searchUsers(@QueryParam("search") String search, @QueryParam("spaceKey") String spaceKey) {
        // The user search requires Lockpoint admin rights for the space, while the group search
        // below checks space admin rights instead.
        verifyLockpointAdminPermissionsForReading(verifySpaceForReading(spaceKey));

        // An empty or null search string is normalized to null before it goes into the
        // display-name restriction.
        if (StringUtils.isEmpty(search)) {
            search = null;
        }

        EntityQuery<User> query =
                QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                            .with(Restriction.on(UserTermKeys.DISPLAY_NAME).containing(search))
                            .startingAt(0)
                            .returningAtMost(MAX_SEARCH_RESULTS);

        // For each Crowd user, the Confluence user is looked up again by name to get its profile
        // picture. That means one extra lookup per hit, up to 100, and results keep the order
        // Crowd returns them in.
        List<EntityPermissionTransport> results =
                StreamSupport.stream(crowdService.search(query).spliterator(), false)
                             .map(user -> new EntityPermissionTransport(
                                     user.getName(),
                                     user.getDisplayName(),
                                     userAccessor.getUserProfilePicture(userAccessor.getUserByName(user.getName())).getUriReference())
                             )
                             .collect(Collectors.toList());
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload<>(results)).build();
    }

    @GET
    @Path("/group")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response searchGroups(@QueryParam("spaceKey") String spaceKey, @QueryParam("search") String search) {
        verifySpaceAdminPermissionsForReading(verifySpaceForReading(spaceKey));

        // With no search term the query carries no restriction at all, so the active-only filter
        // is not applied either. With a term, a group must both contain it in its name and be
        // active.
        SearchRestriction restriction = NullRestrictionImpl.INSTANCE;
        if (!StringUtils.isEmpty(search)) {
            restriction = Combine.allOf(Restriction.on(GroupTermKeys.NAME).containing(search),
                    Restriction.on(GroupTermKeys.ACTIVE).exactlyMatching(Boolean.TRUE));
        }

        // GroupType.GROUP limits the query to ordinary groups, starting at offset 0 and capped at
        // MAX_SEARCH_RESULTS.
        GroupQuery<Group> query = new GroupQuery<>(Group.class, GroupType.GROUP, restriction, 0, MAX_SEARCH_RESULTS);

        // Only group names are returned, in the order Crowd yields them.
        List<String> results =
                StreamSupport.stream(crowdService.search(query).spliterator(), false)
                             .map(Group::getName)
                             .collect(Collectors.toList());

        return Response.status(Response.Status.OK).entity(new RestResultWithPayload<>(results)).build();
    }

}
