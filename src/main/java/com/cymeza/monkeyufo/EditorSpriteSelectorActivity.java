/*
 * Shows a level editor's sprite picker as a navigable tree: the root lists top-level sprite type
 * groups, and each group lists "." and ".." entries, its child groups, then the sprite types
 * assigned to it. The launching intent must carry the current lander type name, which is used to
 * hide some goodies in the "Unlocking platform" group. The open group is stored in shared
 * preferences so the picker reopens where it was left. Picking a sprite type returns its name,
 * sprite class and type class through the launching intent; picking any other entry rebuilds the
 * list in place.
 */
package com.cymeza.monkeyufo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeza.monkeyufo.engine.GameListItem;
import com.cymeza.monkeyufo.engine.GameListItemAdapter;
import com.cymeza.monkeyufo.engine.NFListActivity;
import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.SpriteTypeGroup;
import com.cymeza.monkeyufo.engine.XMLSerializable;
import com.cymeza.monkeyufo.entities.AreaEffector;
import com.cymeza.monkeyufo.entities.AreaEffectorType;
import com.cymeza.monkeyufo.entities.Goodie;
import com.cymeza.monkeyufo.entities.GoodieType;
import com.cymeza.monkeyufo.entities.LanderType;
import com.cymeza.monkeyufo.entities.Mob;
import com.cymeza.monkeyufo.entities.MobType;
import com.cymeza.monkeyufo.entities.Obstacle;
import com.cymeza.monkeyufo.entities.ObstacleType;
import com.cymeza.monkeyufo.entities.SceneryElement;
import com.cymeza.monkeyufo.entities.SceneryElementType;

import java.util.ArrayList;
import java.util.List;

/**
 * Every list rebuild clears and refills itemsList rather than assigning a new list, so the list
 * handed to the adapter in onCreate stays the one being changed.
 */
public class EditorSpriteSelectorActivity extends NFListActivity
{
	// ////////////////////////////////////////////////////////////
	// CONSTS
	// ////////////////////////////////////////////////////////////

	static public final int REQUEST_CODE = 2;

	/**
	 * Result extras set on a sprite type pick; the two class extras hold Class objects, stored as
	 * Serializable extras.
	 */
	static public final String EXTRA_SPRITE_TYPE_NAME = "EXTRA_SPRITE_TYPE_NAME";
	static public final String EXTRA_SPRITE_CLASS = "EXTRA_SPRITE_CLASS";
	static public final String EXTRA_SPRITE_TYPE_CLASS = "EXTRA_SPRITE_TYPE_CLASS";

	/**
	 * Required input: the lander type name, looked up as a LanderType when filtering
	 * unlocking-platform goodies.
	 */
	static public final String EXTRA_CUR_LANDER_TYPE = "EXTRA_CUR_LANDER_TYPE";
	/**
	 * Shared preference key holding the last opened group name; absent means start at the root.
	 */
	private static final String PREF_LAST_SPRITE_GROUP = "PREF_LAST_SPRITE_GROUP";

	// ////////////////////////////////////////////////////////////
	// VARIABLES
	// ////////////////////////////////////////////////////////////

	GameListItemAdapter myAdapter;

	// Items shown in the list (groups, navigation entries and sprite types)
	private List< GameListItem > itemsList = new ArrayList< GameListItem >();
	private String sCurLanderType;
	/**
	 * Null while the root list is shown; otherwise the name of the group whose contents are
	 * listed, used by the back button and the ".." entry.
	 */
	private String sCurSpriteGroup;

	// ////////////////////////////////////////////////////////////
	// INHERITED METHODS
	// ////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		System.gc();

		super.onCreate( savedInstanceState );

		setContentView( R.layout.sprites_list );

		{
			Intent intent = getIntent();
			if ( intent != null )
			{
				Bundle extra = intent.getExtras();
				if ( extra != null )
				{
					// Stays null when there is no intent or no extras, which trips the check
					// below.
					sCurLanderType = extra.getString( EXTRA_CUR_LANDER_TYPE );
				}
			}
		}
		if ( sCurLanderType == null )
			throw new RuntimeException( getClass().getName() +
					" requires " + EXTRA_CUR_LANDER_TYPE + " extra!" );

		// Recover last sprite group opened
		{
			SharedPreferences prefs = getSharedPreferences( "PREFS", MODE_PRIVATE );
			String sSpriteGroupName = prefs.getString( PREF_LAST_SPRITE_GROUP, null );
			// The list is filled here, before the adapter is built around itemsList.
			if ( sSpriteGroupName == null )
				buildListForRoot();
			else
				buildListForSpriteGroup( sSpriteGroupName );
		}

		// Now create the adapter that shows the list items
		myAdapter = new GameListItemAdapter( getLayoutInflater(),
				itemsList, R.layout.sprite_list_item );
		setListAdapter( myAdapter );

		// Now attach the close button listener
		( (Button)findViewById( R.id.btn_close_sprites_list ) ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				finish();
			}
		} );
	}

	/**
	 * Root view: clears the remembered group so the next launch also opens at the root, then lists
	 * only groups with no parent, numbered from 0.
	 */
	private void buildListForRoot()
	{
		saveLastOpenedSpriteGroup( null );
		sCurSpriteGroup = null;
		{
			itemsList.clear();
			int nItemCounter = 0;

			for ( XMLSerializable res : ResourcesManager.getInstance()
					.getResourcesOfType( SpriteTypeGroup.class ).values() )
			{
				SpriteTypeGroup group = (SpriteTypeGroup)res;
				if ( group.getParent() == null )
				{
					SpriteTypeGroupItem item = new SpriteTypeGroupItem( nItemCounter++ );
					item.sGroupName = group.getName();
					item.sGroupLocalizedName = group.getLocalizedName();
					itemsList.add( item );
				}
			}
		}
	}

	/**
	 * Remembers the group, then builds the list in a fixed order: "." and ".." (IDs 0 and 1),
	 * child groups, then matching goodie, obstacle, mob, scenery element and area effector types,
	 * with IDs counting on from 2.
	 */
	private void buildListForSpriteGroup( String sSpriteGroupName )
	{
		saveLastOpenedSpriteGroup( sSpriteGroupName );
		sCurSpriteGroup = sSpriteGroupName;

		ResourcesManager r = ResourcesManager.getInstance();
		itemsList.clear();
		int nItemCounter = 0;

		itemsList.add( new GoToRootItem( nItemCounter++ ) );
		itemsList.add( new GoUpItem( nItemCounter++ ) );

		// First fill in child groups
		{
			for ( XMLSerializable res : ResourcesManager.getInstance()
					.getResourcesOfType( SpriteTypeGroup.class ).values() )
			{
				SpriteTypeGroup group = (SpriteTypeGroup)res;
				// A child group is matched by its parent's name, not by object identity.
				if ( group.getParent() != null && group.getParent().getName().equals( sSpriteGroupName ) )
				{
					SpriteTypeGroupItem item = new SpriteTypeGroupItem( nItemCounter++ );
					item.sGroupName = group.getName();
					item.sGroupLocalizedName = group.getLocalizedName();
					itemsList.add( item );
				}
			}
		}

		for ( XMLSerializable res : r.getResourcesOfType( GoodieType.class ).values() )
		{
			GoodieType type = (GoodieType)res;
			// Types with no group never appear in any list, not even at the root.
			if ( type.getGroup() != null &&
					type.getGroup().getName().equals( sSpriteGroupName ) )
			{
				SpriteTypeItem item = new SpriteTypeItem( nItemCounter++ );
				item.sTypeName = type.getName();
				item.spriteClass = Goodie.class;
				item.spriteTypeClass = GoodieType.class;
				// Goodies alone add a short description to the label, for example "Name (desc)";
				// the other types use just the localized name.
				item.sLabel = type.getLocalizedName() +
						" (" + type.getShortDescription( getResources() ) + ")";
				// Each thumbnail is fetched once when the list is built and kept in the item.
				item.bmpThumbnail = type.getThumbnail( 50 );
				itemsList.add( item );
			}
		}
		for ( XMLSerializable res : r.getResourcesOfType( ObstacleType.class ).values() )
		{
			ObstacleType type = (ObstacleType)res;
			if ( type.getGroup() != null &&
					type.getGroup().getName().equals( sSpriteGroupName ) )
			{
				SpriteTypeItem item = new SpriteTypeItem( nItemCounter++ );
				item.sTypeName = type.getName();
				item.spriteClass = Obstacle.class;
				item.spriteTypeClass = ObstacleType.class;
				item.sLabel = type.getLocalizedName() + "";
				item.bmpThumbnail = type.getThumbnail( 50 );
				itemsList.add( item );
			}
		}
		for ( XMLSerializable res : r.getResourcesOfType( MobType.class ).values() )
		{
			MobType type = (MobType)res;
			if ( type.getGroup() != null &&
					type.getGroup().getName().equals( sSpriteGroupName ) )
			{
				SpriteTypeItem item = new SpriteTypeItem( nItemCounter++ );
				item.sTypeName = type.getName();
				item.spriteClass = Mob.class;
				item.spriteTypeClass = MobType.class;
				item.sLabel = type.getLocalizedName() + "";
				item.bmpThumbnail = type.getThumbnail( 50 );
				itemsList.add( item );
			}
		}
		for ( XMLSerializable res : r.getResourcesOfType( SceneryElementType.class ).values() )
		{
			SceneryElementType type = (SceneryElementType)res;
			if ( type.getGroup() != null &&
					type.getGroup().getName().equals( sSpriteGroupName ) )
			{
				SpriteTypeItem item = new SpriteTypeItem( nItemCounter++ );
				item.sTypeName = type.getName();
				item.spriteClass = SceneryElement.class;
				item.spriteTypeClass = SceneryElementType.class;
				item.sLabel = type.getLocalizedName() + "";
				item.bmpThumbnail = type.getThumbnail( 50 );
				itemsList.add( item );
			}
		}
		for ( XMLSerializable res : r.getResourcesOfType( AreaEffectorType.class ).values() )
		{
			AreaEffectorType type = (AreaEffectorType)res;
			if ( type.getGroup() != null &&
					type.getGroup().getName().equals( sSpriteGroupName ) )
			{
				SpriteTypeItem item = new SpriteTypeItem( nItemCounter++ );
				item.sTypeName = type.getName();
				item.spriteClass = AreaEffector.class;
				item.spriteTypeClass = AreaEffectorType.class;
				item.sLabel = type.getLocalizedName() + "";
				item.bmpThumbnail = type.getThumbnail( 50 );
				itemsList.add( item );
			}
		}

		// The filter runs only for the group with exactly this name; it works on the finished
		// list, so navigation and group entries pass through untouched.
		if ( sSpriteGroupName.equals( "Unlocking platform" ) )
			excludeNonEdibleUnlockingPlatformGoodies();
	}

	/**
	 * Keeps every item except goodies whose non-empty unlock list does not include the current
	 * lander type. For lander A: a goodie listing no landers stays, one listing A and B stays, one
	 * listing only B is dropped.
	 */
	private void excludeNonEdibleUnlockingPlatformGoodies()
	{
		List< GameListItem > newItemsList =
				new ArrayList< GameListItem >();

		LanderType landerType = (LanderType)ResourcesManager.getInstance()
				.getCustomResource( LanderType.class, sCurLanderType );

		for ( GameListItem item : itemsList )
		{
			if ( !( item instanceof SpriteTypeItem ) )
			{
				newItemsList.add( item );
				continue;
			}

			SpriteTypeItem spriteItem = (SpriteTypeItem)item;
			if ( spriteItem.spriteTypeClass != GoodieType.class )
			{
				newItemsList.add( item );
				continue;
			}

			// The goodie type is looked up again by name, since the list item holds only the name
			// and classes.
			GoodieType type = (GoodieType)ResourcesManager.getInstance()
					.getCustomResource( GoodieType.class, spriteItem.sTypeName );
			ArrayList< LanderType > landerTypesForWhichUnlocksPlatform = type.getLanderTypesForWhichUnlocksPlatform();

			if ( landerTypesForWhichUnlocksPlatform.isEmpty() )
			{
				newItemsList.add( item );
				continue;
			}

			if ( landerTypesForWhichUnlocksPlatform.contains( landerType ) )
				newItemsList.add( item );
		}

		// Copies back into itemsList instead of reassigning it, keeping the same list instance.
		itemsList.clear();
		itemsList.addAll( newItemsList );
	}

	private void saveLastOpenedSpriteGroup( String sSpriteGroupName )
	{
		SharedPreferences prefs = getSharedPreferences( "PREFS", MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();

		if ( sSpriteGroupName != null )
			editor.putString( PREF_LAST_SPRITE_GROUP, sSpriteGroupName );
		else
			editor.remove( PREF_LAST_SPRITE_GROUP );

		// commit() writes synchronously, so the stored group is saved before the list is shown.
		editor.commit();
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		super.onListItemClick( l, v, position, id );

		// The position indexes itemsList directly, so list order must match what the adapter
		// shows.
		GameListItem listItem = itemsList.get( position );
		if ( listItem instanceof SpriteTypeItem )
		{
			SpriteTypeItem item = (SpriteTypeItem)listItem;

			// The result reuses the launching intent, so the caller also gets back its own extras,
			// including the lander type.
			Intent intent = getIntent();
			intent.putExtra( EXTRA_SPRITE_TYPE_NAME, item.sTypeName );
			intent.putExtra( EXTRA_SPRITE_CLASS, item.spriteClass );
			intent.putExtra( EXTRA_SPRITE_TYPE_CLASS, item.spriteTypeClass );

			setResult( RESULT_OK, intent );
			finish();
		}
		else if ( listItem instanceof SpriteTypeGroupItem )
		{
			SpriteTypeGroupItem item = (SpriteTypeGroupItem)listItem;

			buildListForSpriteGroup( item.sGroupName );
			myAdapter.notifyDataSetChanged();
		}
		else if ( listItem instanceof GoToRootItem )
		{
			buildListForRoot();
			myAdapter.notifyDataSetChanged();
		}
		else if ( listItem instanceof GoUpItem )
		{
			// A ".." entry exists only in group lists, and building one sets sCurSpriteGroup.
			assert ( sCurSpriteGroup != null );
			goUpOneLevel();
		}
		else
			throw new RuntimeException( "Unhandled item of type : " + listItem.getClass().getName() );
	}

	/**
	 * Replaces the list with the parent group's contents, or with the root when the current group
	 * has no parent; for a top-level group, ".." and "." lead to the same view.
	 */
	private void goUpOneLevel()
	{
		// Looks up the group by the stored name to find its parent.
		SpriteTypeGroup group = (SpriteTypeGroup)ResourcesManager.getInstance().getCustomResource( SpriteTypeGroup.class, sCurSpriteGroup );
		assert ( group != null );
		SpriteTypeGroup parent = group.getParent();
		if ( parent == null )
			buildListForRoot();
		else
			buildListForSpriteGroup( parent.getName() );
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed()
	{
		// At the root, back uses the default behaviour and closes with no result set; inside a
		// group it moves up one level instead.
		if ( sCurSpriteGroup == null )
			super.onBackPressed();
		else
			goUpOneLevel();
	}

	// ////////////////////////////////////////////////////////////
	// SUBCLASSES
	// ////////////////////////////////////////////////////////////

	private static class GoToRootItem extends GameListItem
	{
		/**
		 * Navigation entry that jumps to the root; drawn as "." with the thumbnail hidden.
		 */
		public GoToRootItem( int nID )
		{
			super( nID );
		}

		@Override
		public void fillData( View view )
		{
			( (ImageView)view.findViewById( R.id.img_sprite_thumbnail ) ).setVisibility( View.GONE );
			( (TextView)view.findViewById( R.id.txt_sprite_label ) ).setText( "." );
		}
	}

	private static class GoUpItem extends GameListItem
	{
		/**
		 * Navigation entry that moves up one level; drawn as ".." with the thumbnail hidden.
		 */
		public GoUpItem( int nID )
		{
			super( nID );
		}

		@Override
		public void fillData( View view )
		{
			( (ImageView)view.findViewById( R.id.img_sprite_thumbnail ) ).setVisibility( View.GONE );
			( (TextView)view.findViewById( R.id.txt_sprite_label ) ).setText( ".." );
		}
	}

	private static class SpriteTypeGroupItem extends GameListItem
	{
		/**
		 * Internal name used for navigation and stored in preferences; the localized name is only
		 * displayed.
		 */
		public String sGroupName;
		public String sGroupLocalizedName;

		public SpriteTypeGroupItem( int nID )
		{
			super( nID );
		}

		@Override
		public void fillData( View view )
		{
			ImageView imgThumbnail = (ImageView)view.findViewById( R.id.img_sprite_thumbnail );
			// Row views may have been left with the thumbnail hidden by a navigation entry, so
			// each fillData sets visibility explicitly.
			imgThumbnail.setVisibility( View.VISIBLE );
			imgThumbnail.setImageResource( R.drawable.sprite_group );

			( (TextView)view.findViewById( R.id.txt_sprite_label ) ).setText( sGroupLocalizedName );
		}
	}

	private static class SpriteTypeItem extends GameListItem
	{
		/**
		 * Resource name used to look the type up again and returned to the caller as the result
		 * extra.
		 */
		public String sTypeName;
		public String sLabel;
		public Bitmap bmpThumbnail;
		/**
		 * Sprite class and its type class, set together for each of the five sprite kinds; the
		 * unlocking-platform filter compares the type class with GoodieType.
		 */
		public Class< ? extends Sprite > spriteClass;
		public Class< ? extends SpriteType > spriteTypeClass;

		public SpriteTypeItem( int nID )
		{
			super( nID );
		}

		@Override
		public void fillData( View view )
		{
			ImageView imgThumbnail = (ImageView)view.findViewById( R.id.img_sprite_thumbnail );
			imgThumbnail.setVisibility( View.VISIBLE );
			// Uses the bitmap stored when the list was built rather than loading it again.
			imgThumbnail.setImageBitmap( bmpThumbnail );

			( (TextView)view.findViewById( R.id.txt_sprite_label ) ).setText( sLabel );
		}
	}
}
