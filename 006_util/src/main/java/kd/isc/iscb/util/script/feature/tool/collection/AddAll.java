/*
 * Script function addAll: copies every element of the second argument into the first, which must
 * be a Collection or a Map, and returns that first argument. For a Collection target, the script
 * context is cast to RuntimeContext and the memory size is checked after each element is added.
 */
package kd.isc.iscb.util.script.feature.tool.collection;

import java.util.Collection;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.misc.mem.MemoryUtil;
import kd.isc.iscb.util.misc.mem.RuntimeContext;
import kd.isc.iscb.util.script.core.NativeFunction;

public class AddAll implements NativeFunction {

  AddAll() {
  }

  @Override
  public String name() {
    return "addAll";
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public Object call(ScriptContext ctx, Object[] args) {
    Object target = args[0];
    Object source = args[1];
    // A null source returns the target unchanged before its type is checked, so even a null target
    // comes back without an error.
    if (source == null) {
      return target;
    }
    if (target instanceof Collection) {
      Collection collection = (Collection) target;
      for (Object item : (Collection) source) {
        collection.add(item);
        MemoryUtil.checkCollectionMemorySize(collection, (RuntimeContext) ctx);
      }
    } else if (target instanceof Map) {
      ((Map) target).putAll((Map) source);
    } else if (target == null) {
      throw new UnsupportedOperationException("不能将对象添加到NULL中。");
    } else {
      throw new UnsupportedOperationException("不能将对象添加到" + target.getClass().getName() + "。");
    }
    return target;
  }
}
