/*
 * Maps data-binding layout tags and binding ids for a module that declares no binding layouts of
 * its own. Every lookup table is empty except the single "_all" id, so both getDataBinder
 * overloads return null, getLayoutId returns 0, and real binding lookups go to the base adapters
 * mapper listed in collectDependencies.
 */
package p.niska.core;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray viewTagIds;

  public static class LayoutIds {
    public static final HashMap<String, Integer> layoutIdsByName;
    static {
      layoutIdsByName = new HashMap<String, Integer>(0);
    }

    private LayoutIds() {
    }
  }

  public static class BrIdNames {
    public static final SparseArray<String> brIdToName;
    static {
      brIdToName = new SparseArray<>(1);
      brIdToName.put(0, "_all");
    }

    private BrIdNames() {
    }
  }

  static {
    viewTagIds = new SparseIntArray(0);
  }

  public DataBinderMapperImpl() {
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // viewTagIds is empty, so get returns 0 for any layoutId and the tag check cannot fire; it
    // matters only for layouts whose views require a tag.
    if(viewTagIds.get(layoutId) > 0) {
      if(view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view,
      int layoutId) {
    if(view != null && view.length != 0 && viewTagIds.get(layoutId) > 0 && view[0].getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Unknown tags map to 0, the same value a null tag gets.
    Integer tmpVal = LayoutIds.layoutIdsByName.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Gives "_all" for id 0 and null for every other id.
    String tmpVal = BrIdNames.brIdToName.get(localId);
    return tmpVal;
  }
}
