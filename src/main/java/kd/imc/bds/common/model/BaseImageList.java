/*
 * Wraps a mutable list of BaseImageInfo entries that starts empty.
 */
package kd.imc.bds.common.model;

import java.util.ArrayList;
import java.util.List;

public class BaseImageList {
    private List<BaseImageInfo> imageList = new ArrayList<>();

    public List<BaseImageInfo> getImageList() {
        return imageList;
    }

    public void setImageList(List<BaseImageInfo> imageList) {
        // Stores the caller's list itself, so later addImageList calls append to that same list.
        this.imageList = imageList;
    }

    public void addImageList(BaseImageInfo info){
        imageList.add(info);
    }
}
