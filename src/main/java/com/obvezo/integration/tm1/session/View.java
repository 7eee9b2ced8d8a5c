/*
 * Represents a cube view whose children are its title, column and row subsets, each loaded from
 * the server through the shared RequestHandler. The constructor records the server and cube names
 * from the parent chain, and queryChildren passes them with the view name to fetch each axis. Each
 * returned resource subset is wrapped in a session Subset whose parent is this view, and the base
 * class caches the list per Type. Lookups by name search one axis, or all three through getSubset.
 */
package com.obvezo.integration.tm1.session;

import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

import java.util.ArrayList;
import java.util.List;

public class View extends TM1Object {

    /**
     * Server and cube names are fixed at construction and sent with every axis request.
     */
    private String serverName;

    private String cubeName;

    public View(TM1Object cube, ResourceEntry viewInfo) {
        super(cube, viewInfo, Type.VIEW);
        // Requires the cube to have a parent node; that node's name becomes serverName.
        this.serverName = cube.getParent().getName();
        this.cubeName = cube.getName();
    }

    /**
     * @see com.obvezo.integration.tm1.session.TM1Object#getChildrenName(com.obvezo.integration.tm1.session.TM1Object.Type)
     */
    public List<String> listTitle() throws SessionException {
        return getChildrenName(Type.TITLE);
    }

    public Subset getTitle(String name) throws SessionException {
        // The cast holds because queryChildren fills TITLE, COLUMN and ROW only with Subset
        // objects.
        return (Subset) getChild(Type.TITLE, name);
    }

    public List<String> listColumn() throws SessionException {
        return getChildrenName(Type.COLUMN);
    }

    public Subset getColumn(String name) throws SessionException {
        return (Subset) getChild(Type.COLUMN, name);
    }

    public List<String> listRow() throws SessionException {
        return getChildrenName(Type.ROW);
    }

    public Subset getRow(String name) throws SessionException {
        return (Subset) getChild(Type.ROW, name);
    }

    public Subset getSubset(String name) throws SessionException {
        Subset subset = null;
        // Column and title misses are swallowed so the search can go on; the order is column, then
        // title, then row.
        try {
            subset = getColumn(name);
        } catch (SessionException e) {
        }
        if (subset == null) {
            try {
                subset = getTitle(name);
            } catch (SessionException e) {
            }
        }
        if (subset == null) {
            // The row lookup comes last and is not caught, so a name found on no axis surfaces as
            // the row lookup's SessionException with subsetNotFound and the path under this view.
            subset = getRow(name);
        }
        return subset;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obvezo.integration.tm1.session.TM1Object#queryChildren(com.obvezo.integration.tm1.session.TM1Object.Type)
     */
    @Override
    protected List<TM1Object> queryChildren(Type type) throws SessionException {
        try {
            List<TM1Object> children;
            // Each supported axis sends one request per uncached call and wraps every resource
            // subset in a session Subset parented to this view.
            switch (type) {
                case COLUMN:
                    List<com.obvezo.integration.tm1.resources.tm1.server.Subset> columns = getRequestHandler().getColumn(serverName, cubeName, getName());
                    children = new ArrayList<TM1Object>();
                    for (com.obvezo.integration.tm1.resources.tm1.server.Subset column : columns) {
                        Subset subset = new Subset(this, column);
                        children.add(subset);
                    }

                    return children;
                case ROW:
                    List<com.obvezo.integration.tm1.resources.tm1.server.Subset> rows = getRequestHandler().getRow(serverName, cubeName, getName());
                    children = new ArrayList<TM1Object>();
                    for (com.obvezo.integration.tm1.resources.tm1.server.Subset row : rows) {
                        Subset subset = new Subset(this, row);
                        children.add(subset);
                    }

                    return children;
                case TITLE:
                    List<com.obvezo.integration.tm1.resources.tm1.server.Subset> titles = getRequestHandler().getTitle(serverName, cubeName, getName());
                    children = new ArrayList<TM1Object>();
                    for (com.obvezo.integration.tm1.resources.tm1.server.Subset title : titles) {
                        Subset subset = new Subset(this, title);
                        children.add(subset);
                    }
                    return children;
                case CUBE:
                case DIMENSION:
                case ELEMENT:
                case HIERARCHY:
                case SESSION:
                case SERVER:
                case VIEW:
                case PROCESS:
                case SUBSET:
                case BLOB:
                // Views have no other child types; returning null makes getChild report not found
                // and lets addChild start a fresh list.
                default:
                    return null;
            }
        } catch (ResourceException e) {
            // Resource failures are traced, then rethrown with the same error code, with the
            // view's full path and the cause's localized message as parameters.
            TracerManager.traceError(getClass(), e);
            List<String> params = new ArrayList<String>();
            params.add(getFullName());
            params.add(e.getLocalizedMessage());
            throw new SessionException(e.getErrorCode(), e, params);
        }
    }
}
