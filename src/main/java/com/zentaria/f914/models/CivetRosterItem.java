/*
 * Carries one roster entry as JAXB-mapped XML attributes, with a deep field-by-field comparison
 * built on Smack's EqualsUtil. Each value has a getter annotated with its attribute name and a
 * plain setter, so the mapping goes through these property methods, not the private fields.
 * Initialisers give every string a non-null starting value and the int flags -1, except isdeleted,
 * which starts at 0.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAttribute;

import org.jivesoftware.smack.util.EqualsUtil;

public class CivetRosterItem {
	/**
	 * Strings start empty rather than null, so a getter returns null only after its setter was
	 * given null.
	 */
	private String	jid			= "";
    private String	subscription	= "";
    private String	rosternick		= "";
    private String	vcardnick		= "";
    private String	civetno			= "";
    private String	jobStatus		= "";
    /**
     * These four ints start at -1 while isdeleted starts at 0, so an unset stickie, notice, hike
     * or hasPtt reads differently from one set to 0.
     */
    private int	stickie		= -1;
    private int	notice		= -1;
    private int	hike		= -1;
    private int	hasPtt		= -1;
    private String	updateTime		= "";
    private int	isdeleted		= 0;
    private String	fn				= "";
    private String	head			= "";
    private String	sex				= "";
    /**
     * Kept as a String starting at "0", not an int like isdeleted, so equalsDeep compares it as
     * text.
     */
    private String  isactive		= "0";
    private String  sip_num			= "";
    private String  sip_ip			= "";
    private String  sip_port        = "";


	/**
	 * The XML attribute name comes from this annotation string, not from the method name, so
	 * renaming the getter alone leaves the attribute unchanged.
	 */
	@XmlAttribute(name = "jid")
    public String getJid() { return jid;}

    public void setJid(String jid) { this.jid = jid; }

    @XmlAttribute(name = "subscription")
    public String getSubscription() { return subscription; }

    public void setSubscription(String subscription) { this.subscription = subscription; }

    @XmlAttribute(name = "rosternick")
    public String getRosternick() { return rosternick; }

    public void setRosternick(String rosternick) { this.rosternick = rosternick; }

    @XmlAttribute(name = "vcardnick")
    public String getVcardnick() { return vcardnick; }

    public void setVcardnick( String vcardnick ) { this.vcardnick = vcardnick; }

    @XmlAttribute(name = "civetno")
    public String getCivetno() { return civetno; }

    public void setCivetno( String civetno ) { this.civetno = civetno; }

    @XmlAttribute(name = "jobStatus")
    public String getJobStatus() { return jobStatus; }

    public void setJobStatus( String jobStatus ) { this.jobStatus = jobStatus; }

    @XmlAttribute(name = "stickie")
    public int getStickie() { return stickie; }

    public void setStickie( int stickie ) { this.stickie = stickie; }

    @XmlAttribute(name = "notice")
    public int getNotice() { return notice; }

    public void setNotice( int notice ) { this.notice = notice; }

    @XmlAttribute(name = "hike")
    public int getHike() { return hike; }

    public void setHike( int hike ) { this.hike = hike; }

    @XmlAttribute(name = "hasPtt")
    public int getHasPtt() { return hasPtt; }

    public void setHasPtt( int hasPtt ) { this.hasPtt = hasPtt; }

    @XmlAttribute(name = "updateTime")
    public String getUpdateTime() { return updateTime; }

    public void setUpdateTime( String updateTime ) { this.updateTime = updateTime; }

    @XmlAttribute(name = "isdeleted")
    public int getIsdeleted() { return isdeleted; }

    public void setIsdeleted( int isdeleted ) { this.isdeleted = isdeleted; }

    @XmlAttribute(name = "fn")
	public String getFn() { return fn; }

	public void setFn( String fn ) { this.fn = fn; }

	@XmlAttribute(name = "head")
	public String getHead() { return head; }

	public void setHead( String head ) { this.head = head; }

	@XmlAttribute(name="sex")
	public String getSex() { return sex; }

	public void setSex( String sex ) { this.sex = sex; }

	@XmlAttribute(name="isactive")
	public String getIsactive() { return isactive; }

	public void setIsactive( String isactive) { this.isactive = isactive; }

	/**
	 * The three sip values are plain strings; nothing here checks that sip_ip or sip_port hold an
	 * address or a number.
	 */
	@XmlAttribute(name="sip_num")
	public String getSip_num() { return sip_num; }

	public void setSip_num( String sip_num) { this.sip_num = sip_num; }

	@XmlAttribute(name="sip_ip")
	public String getSip_ip() { return sip_ip; }

	public void setSip_ip( String sip_ip) { this.sip_ip = sip_ip; }

	@XmlAttribute(name="sip_port")
	public String getSip_port() { return sip_port; }

	public void setSip_port( String sip_port) { this.sip_port = sip_port; }

	/**
	 * Not an override of equals, so hash-based collections do not use it. EqualsUtil handles the
	 * same reference, null and a different class before the lambda runs, so the cast to
	 * CivetRosterItem only happens for a matching type. Every field is compared.
	 */
	public boolean equalsDeep( java.lang.Object obj )
	{
		// EqualsUtil supplies the builder e and an other already typed as CivetRosterItem; the
		// result is true only if every appended pair matches.
		return EqualsUtil.equals( this, obj, (e,o) -> {
			CivetRosterItem other = o;
			// The chain lists all nineteen fields; a field added to the class must also be
			// appended here, or two items differing only in it will compare as equal.
			e.append( jid, other.jid ).append( subscription, other.subscription )
				.append( rosternick, other.rosternick ).append( vcardnick, other.vcardnick )
				.append( civetno, other.civetno ).append( jobStatus, other.jobStatus )
				.append( stickie, other.stickie ).append( notice, other.notice )
				.append( hike, other.hike ).append( hasPtt, other.hasPtt )
				.append( updateTime, other.updateTime ).append( isdeleted, other.isdeleted )
				.append( fn, other.fn ).append( head, other.head ).append( sex, other.sex )
				.append( isactive, other.isactive ).append( sip_num, other.sip_num )
				.append( sip_ip, other.sip_ip ).append( sip_port, other.sip_port );
		} );
	}


}
