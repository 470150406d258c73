/*
 * Holds a player's name, score and lander, and reads and writes them as a single player XML
 * element. initialize takes the name and score attributes, and any nested element throws.
 * serialize writes the same two attributes back, and verifyContents rejects a negative score after
 * loading.
 */
package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.XMLSerializable;
import com.cymeza.monkeyufo.logic.Constants;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

/// Player's in-game data representation
public class Player implements XMLSerializable
{
	String sName;
	int nIP;
	private int nScore;
	Lander lander;

	public Lander getLander() {
		return lander;
	}

	/// Set lander
	public void setLander( Lander lander )
	{
		this.lander = lander;
		// Links the lander back to this player, so the argument must not be null.
		this.lander.owner = this;
	}

	public int getScore() {
		return nScore;
	}

	public void addScore( int amount )
	{
		this.nScore += amount;
		this.nScore = Math.max(Constants.MIN_POSSIBLE_SCORE, this.nScore);
	}

	public void multiplyScore( float factor )
	{
		// The compound assignment truncates back to int, e.g. 5 * 0.3f = 1.5 becomes 1, and then
		// the floor of -1000000 applies.
		this.nScore *= factor;
		this.nScore = Math.max(Constants.MIN_POSSIBLE_SCORE, this.nScore);
	}

	@Override
	public String getName() {
		return sName;
	}

	@Override
	public void initialize( Attributes atts )
	{
		sName = Utils.getAttribute(atts, "name", "player", null);
		nScore = Integer.valueOf(  Utils.getAttribute(atts, "score", "player", null)  );
	}

	@Override
	public void onXMLElementEnded( String pLocalName ) {
		throw new RuntimeException("Player should have no nested tags");
	}

	@Override
	public void onXMLElementStarted( String pLocalName, Attributes atts ) 
	{
		throw new RuntimeException("Player should have no nested tags");
	}

	@Override
	public void serialize( XmlSerializer xs ) throws Exception
	{	
		xs.startTag(null, "player");
		xs.attribute(null, "name", sName);
		xs.attribute(null, "score", "" + nScore);
		xs.endTag(null, "player");
	}

	@Override
	public void verifyContents() 
	{
		if ( nScore < 0)
			throw new RuntimeException("Player's '" + sName + "' score=" + nScore + ". Must be >= 0");
	}
}
