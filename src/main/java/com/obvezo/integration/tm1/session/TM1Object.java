/*
 * Models a tree of TM1 objects rooted at a session. Each node wraps a resource entry, knows its
 * parent and loads its children per Type on first use through the subclass hook queryChildren. The
 * root constructor creates the RequestHandler from a host URL, and each child built with a parent
 * takes its parent's handler, so a whole tree shares one handler. Children are cached in a
 * per-type map, and lookups by name or ID, name listing and adding all go through that cache. A
 * missing child raises a SessionException whose error code depends on the child's Type and whose
 * parameter is its dotted full path.
 */
package com.obvezo.integration.tm1.session;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.tm1.resources.ResourceEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TM1Object {

    /**
     * Kinds of nodes; toString yields the lowercase label that toJSONObject writes into the type
     * field.
     */
    public static enum Type {
        SESSION("session"), SERVER("server"), CUBE("cube"), VIEW("view"), TITLE("title"), COLUMN("column"), ROW("row"), DIMENSION("dimension"), HIERARCHY(
                "hierarchy"), SUBSET("subset"), ELEMENT("element"), BLOB("blob"), PROCESS("process"), NAMESPACE("namespace");

        private final String name;

        private Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Joins names into a dotted path in getFullName and getChildFullName.
     */
    protected static final String NAME_SEPARATOR = ".";

    protected final static String ID = "id";

    protected final static String NAME = "name";

    protected final static String TYPE = "type";

    private TM1Object parent;

    private ResourceEntry resource;

    private Type type;

    /**
     * Per-type child cache filled by getChildren; a type with no entry has not been queried yet.
     */
    private Map<Type, List<TM1Object>> allChildren;

    /**
     * Taken from the parent; only the root constructor creates a new one.
     */
    private RequestHandler handler;

    public TM1Object(TM1Object parent, ResourceEntry resource, Type type) {
        this.parent = parent;
        this.resource = resource;
        this.type = type;
        // With a null parent the handler stays null, so only the session root built by the other
        // constructor gets its own handler.
        if (parent != null) {
            this.handler = parent.getRequestHandler();
        }
        allChildren = new HashMap<Type, List<TM1Object>>();
    }

    /**
     * Builds the session root, which owns a RequestHandler made from the host URL and has no
     * parent or resource entry.
     */
    public TM1Object(String hostURL) {
        parent = null;
        resource = null;
        type = Type.SESSION;
        this.handler = new RequestHandler(hostURL);
        allChildren = new HashMap<Type, List<TM1Object>>();
    }

    protected ResourceEntry getResourceEntry() {
        return resource;
    }

    public String getID() {
        return resource.getID();
    }

    public String getName() {
        return resource.getName();
    }

    protected RequestHandler getRequestHandler() {
        return handler;
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        obj.put(ID, getID());
        obj.put(NAME, getName());
        obj.put(TYPE, type.toString());
        return obj;
    }

    /**
     * Returns the cached children of the given type, querying them on first access.
     */
    public List<TM1Object> getChildren(Type type) throws SessionException {
        // A null query result is stored as null, which still fails this check, so a type the
        // subclass does not support is queried again on every call.
        if (allChildren.get(type) == null) {
            List<TM1Object> children = queryChildren(type);
            allChildren.put(type, children);
        }
        return allChildren.get(type);
    }

    protected ResourceEntry getResource() {
        return resource;
    }

    protected abstract List<TM1Object> queryChildren(Type type) throws SessionException;

    /**
     * 
     * @param type
     * @return an array list of children's name under selected type
     * @throws SessionException
     */
    public List<String> getChildrenName(Type type) throws SessionException {
        List<TM1Object> children = getChildren(type);
        if (children == null) {
            return null;
        }

        List<String> names = new ArrayList<String>();

        for (TM1Object child : children) {
            names.add(child.getName());
        }
        return names;
    }

    /**
     * Adds all given objects as children of the same type.
     */
    public void addChildren(Type type, List<TM1Object> objects) throws SessionException {
        for (TM1Object object : objects) {
            addChild(type, object);
        }
    }

    /**
     * Compares both the name and the ID of every child without stopping, so when several children
     * match, the last one in list order is returned.
     */
    public TM1Object getChild(Type type, String nameOrId) throws SessionException {
        TM1Object object = null;
        List<TM1Object> children = getChildren(type);

        if (children != null) {
            for (TM1Object child : children) {
                if ((child.getName().equals(nameOrId)) || (child.getID().equals(nameOrId))) {
                    object = child;
                }
            }
        }
        // Reached when nothing matched or the type has no children list; the exception carries the
        // dotted path, e.g. ".S.C.X" for a missing child X of cube C on server S.
        if (object == null) {
            List<String> names = new ArrayList<String>();
            names.add(getChildFullName(nameOrId));
            throw new SessionException(typeToEC(type), names);
        }

        return object;
    }

    /**
     * Column, row, subset and title lookups all report subsetNotFound; session, blob and namespace
     * fall to the default.
     */
    private ErrorCode typeToEC(Type type) {
        ErrorCode ec;
        switch (type) {
            case CUBE:
                ec = ErrorCode.cubeNotFound;
                break;
            case DIMENSION:
                ec = ErrorCode.dimensionNotFound;
                break;
            case ELEMENT:
                ec = ErrorCode.elementNotFound;
                break;
            case HIERARCHY:
                ec = ErrorCode.hierarchyNotFound;
                break;
            case PROCESS:
                ec = ErrorCode.processNotFound;
                break;
            case COLUMN:
            case ROW:
            case SUBSET:
            case TITLE:
                ec = ErrorCode.subsetNotFound;
                break;
            case SERVER:
                ec = ErrorCode.serverNotFound;
                break;
            case VIEW:
                ec = ErrorCode.viewNotFound;
                break;
            default:
                ec = ErrorCode.unknowError;
                break;
        }
        return ec;
    }

    private String getChildFullName(String childName) {
        return getFullName() + NAME_SEPARATOR + childName;
    }

    public void addChild(Type type, TM1Object object) throws SessionException {
        // Going through getChildren loads and caches the queried children first, so the new object
        // is appended after them instead of replacing the query result.
        List<TM1Object> children = getChildren(type);
        // Only reached when the subclass returns null for this type; the fresh list replaces the
        // cached null.
        if (children == null) {
            children = new ArrayList<TM1Object>();
            allChildren.put(type, children);
        }
        children.add(object);
    }

    /**
     * Recurses up to the root, which contributes an empty string, so session, then server S, then
     * cube C gives ".S.C" with a leading separator.
     */
    protected String getFullName() {
        if (parent != null) {
            return parent.getFullName() + NAME_SEPARATOR + getName();
        }
        return "";
    }

    protected TM1Object getParent() {
        return parent;
    }
}
