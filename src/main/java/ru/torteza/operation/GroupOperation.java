/*
 * Extends Operation with a list of child operations and a singleCheck flag that defaults to true.
 * The copy constructor also copies these two fields when the source is itself a GroupOperation.
 */
package ru.torteza.operation;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class GroupOperation extends Operation implements Serializable{

    static final long serialVersionUID = 5587199856230760758L;

    private boolean singleCheck= true;
    private List<ChildOperation> childOperations;

    /**
     * For a plain Operation source only the superclass part is copied, so singleCheck stays true
     * and the child list stays null.
     */
    public GroupOperation(Operation oth) {
        super(oth);
        if (oth instanceof GroupOperation){
            GroupOperation og= (GroupOperation)oth;
            this.singleCheck= og.singleCheck;
            this.childOperations= copyChilds(og.childOperations);
        }
    }

    public GroupOperation() {
    }

    public List<ChildOperation> getChildOperations() {
        return childOperations;
    }

    public void setChildOperations(List<ChildOperation> childOperations) {
        this.childOperations = childOperations;
    }

    public boolean isSingleCheck() {
        return singleCheck;
    }

    public void setSingleCheck(boolean singleCheck) {
        this.singleCheck = singleCheck;
    }

    /**
     * Returns a new LinkedList with one new ChildOperation built from each source child, so the
     * source list is never shared; a null list stays null.
     */
    private List<ChildOperation> copyChilds(List<ChildOperation> childOperations) {
        if (childOperations==null)
            return null;
        List<ChildOperation> l= new LinkedList<ChildOperation>();
        for (ChildOperation co : childOperations) {
            l.add(new ChildOperation(co));
        }
        return l;
    }

}
