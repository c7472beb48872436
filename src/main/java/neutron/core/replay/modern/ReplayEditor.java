/*
 * Runs the replay screen, which has three pages: a timeline editor for markers, camera keys and
 * time keys, a list of recorded players to follow, and a library of recording files with open,
 * export, rename and delete actions. Each draw pass caches the panel geometry, and pointer and
 * scroll use it for hit testing, so input only works after at least one draw. Edits go through the
 * viewer's ReplayEdit and are persisted with saveEdits after every change. Library details load on
 * a background task that draw polls.
 */
package neutron.core.replay.modern;

import java.io.IOException;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import neutron.core.portable.session.SessionScreen;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.replay.edit.CameraKeyframe;
import neutron.core.replay.edit.Interpolation;
import neutron.core.replay.edit.Marker;
import neutron.core.replay.edit.ReplayEdit;
import neutron.core.replay.edit.TimeKeyframe;
import neutron.core.replay.format.ReplayEntry;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.port.TextEditor;

public final class ReplayEditor implements SessionScreen, TextEditor {
	enum Page { TIMELINE, PLAYERS, LIBRARY }
	/**
	 * The reopen field holds the page to restore after a rewind; it stays null when nothing should
	 * reopen.
	 */
	private final ReplayViewer viewer; private final ScreenFactory screens; private Page page=Page.TIMELINE,reopen; private ReplayExportForm exportForm; private enum FileAction{RENAME,DELETE,EXPORT}
	private FileAction fileAction; private Path selectedFile; private FutureTask<ReplayEntry> details; private String detailText=""; private TextBuffer name; private TextEditor.Caret caret;
	private List<Path> files=Collections.emptyList(); private List<Map.Entry<UUID,String>> players=Collections.emptyList();
	/**
	 * These layout values are written only by draw and read by pointer and scroll; width stays 0
	 * until the first draw, and pointer ignores input in that state. When dragRow is 0 no drag is
	 * active.
	 */
	private long duration; private float left,top,width,railX,railWidth; private int rows,offset,dragRow; private Object selected; private String error=""; private boolean resumeAfterLibrary;
	ReplayEditor(ReplayViewer viewer,ScreenFactory screens){this.viewer=viewer;this.screens=screens;}
	boolean open(){return screens.isCurrent(ScreenKind.REPLAY);}
	/**
	 * Clearing reopen here stops a later afterRewind from restoring a screen the user closed.
	 */
	void close(){reopen=null;screens.closeIfCurrent(ScreenKind.REPLAY);selected=null;dragRow=0;}
	/**
	 * The page is saved only if the screen is currently showing, so a rewind with the screen
	 * closed will not open it.
	 */
	void beforeRewind(){if(open()){reopen=page;screens.closeIfCurrent(ScreenKind.REPLAY);}}
	void afterRewind(){if(reopen!=null){Page saved=reopen;reopen=null;show(saved);}}
	void show(Page next){
		if(!screens.supports(ScreenKind.REPLAY)) return;
		// Playback is paused only when it is running and not already paused by this screen, and
		// the flag lets closed() resume exactly the playback it paused.
		if(next==Page.LIBRARY&&!resumeAfterLibrary&&viewer.playing()&&!viewer.paused()){viewer.togglePause();resumeAfterLibrary=true;}
		// Every page switch resets scrolling, selection, any file action in progress and the error
		// text.
		page=next;fileAction=null;offset=0;selected=null;error="";
		// The previous selection is kept if that file still exists. Otherwise the current
		// recording is chosen if it is listed, then the first file, and null when the list is
		// empty.
		try{if(page==Page.LIBRARY){files=viewer.recordings();if(!files.contains(selectedFile))selectedFile=files.contains(viewer.recording())?viewer.recording():files.isEmpty()?null:files.get(0);loadDetails();}else clearDetails();
			if(page==Page.PLAYERS)players=new ArrayList<Map.Entry<UUID,String>>(viewer.players().entrySet());
			// Any failure from the viewer is shown as text instead of stopping the screen from
			// opening; the message may be null, so draw checks for null.
			if(page==Page.TIMELINE)viewer.requestDuration();}catch(Exception failure){error=failure.getMessage();}
		screens.open(ScreenKind.REPLAY);}
	public void draw(ScreenKind kind,Canvas c,Frame f,float x,float y){if(kind!=ScreenKind.REPLAY)return;duration=viewer.duration();width=Math.min(780,f.pixelWidth()-12);left=(f.pixelWidth()-width)/2f;
		// With a 1000x600 frame: width is min(780, 988) = 780, left is 110, top is 373, and rows
		// is (600-373-65)/22 = 7, capped at 5 on the library page.
		top=Math.max(4,f.pixelHeight()-227);railX=left+93;railWidth=Math.max(1,width-109);rows=Math.max(1,Math.min(page==Page.LIBRARY?5:7,(f.pixelHeight()-(int)top-65)/22));c.rounded(left,top,width,215,8,0xee171c24);
		label(c,12,12,page==Page.TIMELINE?"Timeline":page==Page.PLAYERS?"Recorded players":fileAction==FileAction.EXPORT?"Export replay":"Replay library");label(c,width-58,12,"Close");
		if(page==Page.LIBRARY&&fileAction==null)label(c,width-137,12,"Refresh");
		if(page==Page.LIBRARY&&fileAction==FileAction.EXPORT){exportForm.draw(c,left,top,width);}
		else if(page==Page.LIBRARY&&fileAction!=null){label(c,12,49,fileAction==FileAction.RENAME?"Rename recording":"Delete this recording and its edits?");String value=fileAction==FileAction.RENAME?name.value():selectedFile.getFileName().toString();label(c,12,85,value);
				// The caret's x position is the width of the text before the caret index, and it
				// is stored so caret() can report it to the text input port.
				if(fileAction==FileAction.RENAME){float cx=left+12+c.textWidth("regular",13,value.substring(0,name.caret()));caret=new TextEditor.Caret(cx,top+84,15);c.rect(cx,top+84,1,15,0xffffffff);}
				label(c,12,145,"Cancel");label(c,width/2,145,fileAction==FileAction.RENAME?"Save name":"Confirm delete");}
		else if(page!=Page.TIMELINE){int count=page==Page.PLAYERS?players.size():files.size();if(count==0)label(c,12,44,page==Page.PLAYERS?"No recorded players in this scene":"No recordings");for(int i=offset;i<Math.min(offset+rows,count);i++){String text=page==Page.PLAYERS?players.get(i).getValue():files.get(i).getFileName().toString();if(page==Page.LIBRARY&&files.get(i).equals(selectedFile))c.rect(left+6,top+35+(i-offset)*22,width-12,21,0xff334559);label(c,12,40+(i-offset)*22,text);}
			// The four action labels sit at quarters of the width to match the click division in
			// pointer. The details line is clipped to the panel and hidden while an error is
			// shown, because both use the same row.
			if(page==Page.LIBRARY){label(c,12,172,"Open");if(viewer.supportsExport())label(c,width/4,172,"Export");label(c,width/2,172,"Rename");label(c,width*.75f,172,"Delete");if(error==null||error.isEmpty()){c.pushClip(left+12,top+191,Math.max(0,width-24),22);try{label(c,12,193,detailsText());}finally{c.popClip();}}}}
		else if(viewer.edits()!=null){ReplayEdit edit=viewer.edits();label(c,12,39,viewer.paused()?"Play":"Pause");label(c,93,39,seconds(viewer.playhead())+" / "+seconds(duration));label(c,width-65,39,viewer.speed()+"x");for(int row=0;row<=3;row++){float ry=rowY(row);c.rect(railX,ry-2,railWidth,4,0xff69727e);if(row>0)label(c,12,ry-top-7,row==1?"+ Marker":row==2?"+ Camera":"+ Time");}
			// The white playhead bar covers the ruler and all three key rows.
			for(Marker m:edit.markers())node(c,1,m.timeNanos,m,m.argb);for(CameraKeyframe k:edit.cameraPath().keyframes())node(c,2,k.timeNanos,k,0xff80cbdb);for(TimeKeyframe k:edit.timeTrack().keyframes())node(c,3,k.timeNanos,k,0xffc2a8ff);float head=position(viewer.playhead());c.rect(head,rowY(0)-6,2,(rowY(3)-rowY(0))+12,0xffffffff);label(c,12,173,"Camera: "+edit.interpolation()+"     Time: "+edit.timeTrack().interpolation());label(c,12,194,"Drag keys to move. Right-click a key to delete, or the ruler to set a selected time key's source.");}
		if(error!=null&&!error.isEmpty())label(c,12,193,error);}
	/**
	 * Locale.ROOT fixes the decimal separator, so 1_500_000_000 ns always prints as "1.50s".
	 * position clamps to the rail's right end, and a zero duration is divided as 1 to avoid
	 * dividing by zero.
	 */
	private static String seconds(long ns){return String.format(Locale.ROOT,"%.2fs",ns/1_000_000_000D);}private void label(Canvas c,float x,float y,String text){c.text("regular",13,text,left+x,top+y,0xffffffff,-1);}private float rowY(int row){return top+73+row*25;}private float position(long time){return railX+railWidth*(float)Math.min(1,(double)time/Math.max(1,duration));}
	/**
	 * time is the inverse of position, with x clamped to the rail. For a 10 s duration, a click
	 * halfway along the rail gives 5 s.
	 */
	private long time(float x){return (long)((double)duration*Math.max(0,Math.min(1,(x-railX)/railWidth)));}private void node(Canvas c,int row,long time,Object key,int color){c.rect(position(time)-4,rowY(row)-6,8,12,selected==key?0xffffffff:color);}
	/**
	 * Rounds to the nearest row index; callers reject indexes outside 0..3 and points more than 11
	 * px from the row's centre.
	 */
	private int row(float y){return Math.round((y-rowY(0))/25f);}
	public void pointer(ScreenKind kind,float x,float y,int button,boolean pressed){if(kind!=ScreenKind.REPLAY||width<=0)return;try{
		// A release ends any drag. The key moves only when button 0 is released and something was
		// being dragged.
		if(!pressed){if(dragRow!=0&&button==0&&selected!=null)move(time(x));dragRow=0;return;}
		// Presses outside the 215 px panel are ignored. The right 68 px of the header close the
		// screen, and the band just left of that refreshes the library.
		if(x<left||x>left+width||y<top||y>=top+215)return;if(y<top+32&&x>left+width-68){close();return;}if(page==Page.LIBRARY&&fileAction==null&&y<top+32&&x>left+width-145){if(button==0)show(Page.LIBRARY);return;}
		// While exporting, the button band splits at half the width into cancel and confirm; other
		// clicks go to the form in panel-relative coordinates.
		if(page==Page.LIBRARY&&fileAction==FileAction.EXPORT){if(button!=0)return;if(y>=top+162&&y<top+190){if(x<left+width/2)cancelAction();else confirmFileAction();return;}exportForm.click(x-left,y-top,width);return;}
		if(page==Page.LIBRARY&&fileAction!=null){if(button==0&&y>top+128&&y<top+170){if(x<left+width/2)fileAction=null;else confirmFileAction();}return;}
		// The action bar maps x to a quarter: with width 780, a click 400 px in gives 400*4/780 =
		// 2, which means rename. List rows are 22 px high from 34 px down, so y-top = 60 selects
		// row offset+1.
		if(page!=Page.TIMELINE){if(page==Page.LIBRARY&&selectedFile!=null&&y>=top+164&&y<=top+193&&button==0){int action=(int)((x-left)*4/width);if(action==0)viewer.select(selectedFile);else if(action==1&&viewer.supportsExport()){exportForm=new ReplayExportForm(viewer.exportOptions());fileAction=FileAction.EXPORT;}else if(action==2)startRename();else if(action==3)fileAction=FileAction.DELETE;return;}int i=(int)Math.floor((y-top-34)/22f)+offset;if(i<offset||i>=offset+rows||button!=0)return;if(page==Page.LIBRARY&&i<files.size())selectRow(i);else if(page==Page.PLAYERS&&i<players.size()){viewer.follow(players.get(i).getKey());close();}return;}
		// The right 75 px of the header step the speed, with button 0 passing true and button 1
		// false. Left of the rail toggles pause, and the lower band toggles camera interpolation
		// on the left and time-track interpolation on the right.
		ReplayEdit edit=viewer.edits();if(edit==null)return;if(y>=top+32&&y<top+60&&x>=left+width-75){if(button!=0&&button!=1)return;viewer.stepSpeed(button==0);return;}if(y>=top+32&&y<top+60&&x<railX&&button==0){viewer.togglePause();return;}if(y>=top+166&&y<top+190&&button==0){if(x<left+145)edit.setInterpolation(next(edit.interpolation()));else edit.timeTrack().setInterpolation(next(edit.timeTrack().interpolation()));viewer.saveEdits();return;}int r=row(y);if(r<0||r>3||Math.abs(y-rowY(r))>11||duration<=0)return;
		// A new time key takes the track's current sampled value at the playhead.
		if(x<railX){if(button!=0)return;if(r==1)viewer.addMarker();if(r==2)viewer.addCameraKey();if(r==3){long pos=viewer.playhead();edit.timeTrack().add(new TimeKeyframe(pos,edit.timeTrack().sample(pos)));viewer.saveEdits();}return;}
		// Seeking is clamped to duration-1, so a click past the end of a 10 s replay lands 1 ns
		// before the end. Right-clicking the ruler adds a time key at the selected key's time,
		// with the clicked time as its value.
		if(r==0){if(button==0)viewer.seek(Math.min(time(x),Math.max(0,duration-1)));else if(button==1&&selected instanceof TimeKeyframe){TimeKeyframe old=(TimeKeyframe)selected;selected=new TimeKeyframe(old.timeNanos,time(x));edit.timeTrack().add((TimeKeyframe)selected);viewer.saveEdits();}return;}
		// Right-click deletes the key under the pointer; left-click starts a drag on that row that
		// is applied on release.
		selected=hit(r,x);if(selected==null)return;if(button==1)remove();else if(button==0)dragRow=r;
	}catch(IOException failure){error="Could not save replay edits: "+failure.getMessage();}}
	/**
	 * LINEAR becomes CATMULL_ROM, and every other mode becomes LINEAR.
	 */
	private static Interpolation next(Interpolation mode){return mode==Interpolation.LINEAR?Interpolation.CATMULL_ROM:Interpolation.LINEAR;}
	/**
	 * Picks the key nearest to x within 8 px. Because the test is <=, a later key at an equal
	 * distance wins.
	 */
	private Object hit(int row,float x){ReplayEdit e=viewer.edits();List<?> keys=row==1?e.markers():row==2?e.cameraPath().keyframes():e.timeTrack().keyframes();Object best=null;float distance=8;for(Object key:keys){float delta=Math.abs(position(at(key))-x);if(delta<=distance){best=key;distance=delta;}}return best;}
	/**
	 * Any object that is not a Marker or CameraKeyframe is cast to TimeKeyframe.
	 */
	private static long at(Object key){return key instanceof Marker?((Marker)key).timeNanos:key instanceof CameraKeyframe?((CameraKeyframe)key).timeNanos:((TimeKeyframe)key).timeNanos;}
	/**
	 * Moves under 2 px on screen are ignored, so a plain click does not rewrite the edits. After
	 * saving, the selection is found again by hit-testing at the new position instead of keeping
	 * the old reference.
	 */
	private void move(long time)throws IOException{if(Math.abs(position(time)-position(at(selected)))<2)return;ReplayEdit e=viewer.edits();if(selected instanceof Marker)e.moveMarker((Marker)selected,time);else if(selected instanceof CameraKeyframe)e.cameraPath().move((CameraKeyframe)selected,time);else e.timeTrack().move((TimeKeyframe)selected,time);viewer.saveEdits();selected=hit(dragRow,position(time));}
	private void remove()throws IOException{ReplayEdit e=viewer.edits();if(selected instanceof Marker)e.removeMarker((Marker)selected);else if(selected instanceof CameraKeyframe)e.cameraPath().remove((CameraKeyframe)selected);else if(selected instanceof TimeKeyframe)e.timeTrack().remove((TimeKeyframe)selected);selected=null;viewer.saveEdits();}
	/**
	 * cancel(true) may interrupt the reader thread. Dropping the task means an outdated result is
	 * never shown.
	 */
	private void clearDetails(){if(details!=null)details.cancel(true);details=null;detailText="";}
	/**
	 * The path is copied into a final local so the task reads the selection as it was at start.
	 * The thread is a daemon so it cannot keep the process alive.
	 */
	private void loadDetails(){clearDetails();final Path path=selectedFile;if(path==null)return;details=new FutureTask<ReplayEntry>(new Callable<ReplayEntry>(){public ReplayEntry call()throws Exception{return ReplayTimeline.details(path);}});Thread reader=new Thread(details,"Neutron-ReplayLibrary");reader.setDaemon(true);reader.start();}
	/**
	 * Polled on each draw. The result is formatted once, then the task is dropped and the cached
	 * text is reused; any failure, including cancellation, shows a fixed fallback.
	 */
	private String detailsText(){if(details!=null&&details.isDone()){try{ReplayEntry entry=details.get();String date=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(entry.startEpochMillis));String server=entry.server.isEmpty()?"Local / unknown":entry.server;detailText=(entry.complete?"":"Incomplete   ")+date+"   "+entry.durationText()+"   "+entry.sizeText()+"   "+server;}catch(Exception failure){detailText="Recording details unavailable";}details=null;}return detailText;}
	/**
	 * The last four characters of the file name are dropped, and the whole name is selected so
	 * typing replaces it.
	 */
	private void startRename(){fileAction=FileAction.RENAME;String file=selectedFile.getFileName().toString();name=new TextBuffer(file.substring(0,file.length()-4),120,false);name.selectAll();}
	/**
	 * The index is clamped to the list, and details reload only when the file changes. The offset
	 * scrolls just enough to keep the row visible: with rows 5, offset 0 and index 7, the offset
	 * becomes max(0, 7-5+1) = 3.
	 */
	private void selectRow(int requested){if(files.isEmpty())return;int index=Math.max(0,Math.min(files.size()-1,requested));Path next=files.get(index);if(!next.equals(selectedFile)){selectedFile=next;loadDetails();}offset=Math.min(index,Math.max(offset,index-Math.max(1,rows)+1));}
	/**
	 * Key 63 refreshes. 28 and 156 open, 60 renames, and 211 asks to delete. 200 and 208 move one
	 * row, 201 and 209 move one page of rows, and 199 and 207 jump to the ends. When the selection
	 * is missing from the list, indexOf gives -1, which selectRow clamps.
	 */
	private void libraryKey(int key){if(key==63){show(Page.LIBRARY);return;}if(selectedFile==null)return;int i=files.indexOf(selectedFile);switch(key){case 28:case 156:viewer.select(selectedFile);break;case 60:startRename();break;case 211:fileAction=FileAction.DELETE;break;case 200:selectRow(i-1);break;case 208:selectRow(i+1);break;case 201:selectRow(i-Math.max(1,rows));break;case 209:selectRow(i+Math.max(1,rows));break;case 199:selectRow(0);break;case 207:selectRow(files.size()-1);break;}}
	/**
	 * Export errors keep the form open with the message shown. A rename adopts the returned path
	 * so the reloaded list keeps it selected, and after a delete show picks a fallback.
	 */
	private void cancelAction(){fileAction=null;exportForm=null;error="";}private void confirmFileAction()throws IOException{if(fileAction==FileAction.EXPORT){try{viewer.confirmExport(selectedFile,exportForm.options);}catch(IllegalArgumentException ex){error=ex.getMessage();}return;}if(fileAction==FileAction.RENAME)selectedFile=viewer.rename(selectedFile,name.value());else viewer.delete(selectedFile);fileAction=null;show(Page.LIBRARY);}
	/**
	 * Text input is active only while renaming or while the export form is editing a field.
	 */
	public TextEditor.Mode editorMode(){return fileAction==FileAction.RENAME||(fileAction==FileAction.EXPORT&&exportForm.editing())?TextEditor.Mode.TEXT:TextEditor.Mode.NONE;}public TextEditor.Caret caret(){return fileAction==FileAction.EXPORT?exportForm.caret():editorMode()==TextEditor.Mode.TEXT?caret:null;}public void text(ScreenKind kind,int codePoint){if(fileAction==FileAction.EXPORT)exportForm.type(codePoint);else if(fileAction==FileAction.RENAME)name.typeCodePoint(codePoint);}
	/**
	 * Forwards the rename shortcut (key 60) to {@link #key} when the library page
	 * is open with a recording selected and no file action in progress.
	 */
	public boolean consumeLibraryRename(ScreenKind kind,int key,boolean pressed,boolean repeat,int modifiers){
		// All conditions are packed into plain arguments so the static predicate decides without
		// reading fields.
		if(!shouldConsumeLibraryRename(open(),kind,page==Page.LIBRARY,selectedFile!=null,fileAction!=null,key,pressed,repeat)) return false;
		// Forwarded as a fresh press, never as a repeat.
		key(kind,key,true,false,modifiers); return true;
	}
	/**
	 * Repeats are rejected so holding the key opens the rename only once.
	 */
	static boolean shouldConsumeLibraryRename(boolean current,ScreenKind kind,boolean library,boolean selected,boolean modal,int key,boolean pressed,boolean repeat){return current&&kind==ScreenKind.REPLAY&&library&&selected&&!modal&&key==60&&pressed&&!repeat;}
	/**
	 * With a file action open, keys go to the form or the rename buffer, and 1 cancels. Key 63 on
	 * the library is handled before closesPage so it always refreshes. Key 1 or any key closesPage
	 * accepts closes the screen. On the timeline, 211 deletes the selected key and other keys pass
	 * to the viewer. The scroll method steps speed over the speed label and otherwise moves the
	 * list by one, clamped to [0, count-rows]. The closed method cancels detail loading, resumes
	 * playback this screen paused, and resets selection and actions.
	 */
	@Override
	public void key(ScreenKind k,int key,boolean p,boolean r,int modifiers){if(!p)return;if(fileAction!=null){if(fileAction==FileAction.EXPORT&&exportForm.editing()){if(key==1||key==28||key==156)exportForm.blur();else exportForm.key(key,modifiers);return;}if(key==1)cancelAction();else if(!r&&(key==28||key==156))try{confirmFileAction();}catch(IOException failure){error=failure.getMessage();}else if(fileAction==FileAction.RENAME)name.key(key,(modifiers&2)!=0,(modifiers&1)!=0);return;}
		if(r)return;if(page==Page.LIBRARY&&key==63){libraryKey(key);return;}
		if(key!=1&&!viewer.closesPage(page,key)){if(page==Page.LIBRARY){libraryKey(key);return;}if(key==211&&selected!=null)try{remove();}catch(IOException failure){error=failure.getMessage();}else viewer.key(key,p,r);}else close();}
	public void scroll(ScreenKind k,float x,float y,double lines){if(k==ScreenKind.REPLAY&&page==Page.TIMELINE&&viewer.edits()!=null&&x>=left+width-75&&x<=left+width&&y>=top+32&&y<top+60&&lines!=0){viewer.stepSpeed(lines>0);return;}int count=page==Page.LIBRARY?files.size():players.size();offset=Math.max(0,Math.min(Math.max(0,count-rows),offset-(int)Math.signum(lines)));}public void closed(ScreenKind k){clearDetails();if(resumeAfterLibrary&&viewer.playing()&&viewer.paused())viewer.togglePause();resumeAfterLibrary=false;selected=null;dragRow=0;cancelAction();caret=null;}
}
