// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

/** One bone of a model: pivot, position offset, rotation (radians), scale and visibility. */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private float posX;
    private float posY;
    private float posZ;
    private float rotX;

    private boolean hidden;

    private final Vector3d worldPosition = new Vector3d();

    public GeoBone(GeoBone parent, String name, Boolean mirror, Double inflate, Boolean dontRender, Boolean reset) {
        this.parent = parent;
        this.name = name;
        this.hidden = dontRender != null && dontRender;
    }

    public String getName() {
        return name;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public float getRotX() { return rotX; }

    public void setRotX(float value) { rotX = value; }

    /**
     * setRotY, setRotZ, setScaleY and setScaleZ ignore their value in this stub; GeckoLib stores
     * each one on the bone.
     */
    public void setRotY(float value) { }

    public void setRotZ(float value) { }

    /**
     * Only the X angle is kept here, whereas GeckoLib's updateRotation sets all three angles.
     */
    public void updateRotation(float x, float y, float z) {
        rotX = x;
    }

    public void setPosX(float value) { posX = value; }

    public void setPosY(float value) { posY = value; }

    public void setPosZ(float value) { posZ = value; }

    public void updatePosition(float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public void setScaleY(float value) { }

    public void setScaleZ(float value) { }

    public void updatePivot(float x, float y, float z) {
        pivotX = x;
        pivotY = y;
        pivotZ = z;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        setChildrenHidden(hidden);
    }

    /**
     * This method is empty in this stub; GeckoLib records the flag that hides the children.
     */
    public void setChildrenHidden(boolean hideChildren) {
    }

    /** Pivot plus offset, summed up the parent chain, in model pixels. */
    public Vector3d getModelPosition() {
        Vector3d result = new Vector3d(pivotX + posX, pivotY + posY, pivotZ + posZ);
        if (parent != null) {
            Vector3d parentPos = parent.getModelPosition();
            result.add(parentPos.x - parent.pivotX, parentPos.y - parent.pivotY, parentPos.z - parent.pivotZ);
        }
        return result;
    }

    public void setWorldPosition(double x, double y, double z) {
        worldPosition.set(x, y, z);
    }

    @Override
    public String toString() {
        return "GeoBone[" + name + "]";
    }
}
