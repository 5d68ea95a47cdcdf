/*
 * Keeps one process-wide registry of code groups keyed by group id, each holding its code entries
 * keyed by code. registCodeGroup and registCode both go through lookup, which creates a missing
 * group on demand, so codes may be registered before their group. Such a group is named "undefine"
 * until registCodeGroup renames it. Group creation locks the table's map, while code changes lock
 * only that group's own map.
 */
package world.dragon.util;

public final class CommonCodeTable
{
	private static final CommonCodeTable table = new CommonCodeTable();

	public static CommonCodeTable getTable()
	{
		return table;
	}

	private final ArrayMap<String, CommonCodeGroup> map = new ArrayMap<String, CommonCodeGroup>();

	private CommonCodeTable()
	{
	}

	/**
	 * 코드그룹을 등록한다.
	 * 이미 등록된 코드그룹일 경우 변경된 이름으로 대체된다.
	 * 
	 * @param id
	 * @param name
	 */
	public final void registCodeGroup(String id, String name)
	{
		lookup(id, name);
	}

	public final void registCode(String groupId, String code, String name, String desc)
	{
		final CommonCodeGroup group = lookup(groupId, null);
		final ArrayMap<String, CommonCodeEntry> map = group.getTypedAttribute(CommonCodeGroup.KEY_CODE_MAP, ArrayMap.class);
		synchronized (map)
		{
			CommonCodeEntry cache = map.get(code);
			if(cache != null)
			{
				CommonCodeEvent.fireCodeEntryUpdate(groupId, cache, code,name,desc);
				cache.setAttribute(CommonCodeEntry.KEY_CODE_NAME, name);
				cache.setAttribute(CommonCodeEntry.KEY_CODE_DESC, desc);
			}else
			{
				CommonCodeEntry create = new CommonCodeEntry(code, name, desc);
				map.put(code, create);
				CommonCodeEvent.fireCodeEntryCreate(group, create);
			}
		}
	}

	private final CommonCodeGroup lookup(String id, String name)
	{
		synchronized (map)
		{
			CommonCodeGroup group = map.get(id);
			if(group != null)
			{
				// A null name means the caller only wants the group, so the stored name is kept
				// and no update event fires.
				if(name != null)
				{
					String oldName = group.getStringAttribute(CommonCodeGroup.KEY_CODE_GROUP_NAME);
					group.setAttribute(CommonCodeGroup.KEY_CODE_GROUP_NAME, name);
					CommonCodeEvent.fireGroupInfoUpdate(group, oldName);
				}
				return group;
			}
			group = new CommonCodeGroup(id, name == null ? "undefine" : name);
			map.put(id, group);
			CommonCodeEvent.fireCodeGroupCreate(group);
			return group;
		}
	}
}
// end of CommonCodeTable class
