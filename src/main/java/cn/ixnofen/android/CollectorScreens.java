/*
 * Runs the team collector screens: a paged roster for browsing or picking a collector, and an
 * editor for a collector's name, height, weight and optional photo and video. The roster opens the
 * editor; the editor writes the profile with POST or PATCH, then uploads any pending photo, then
 * any pending video, and finally reports the saved model and goes back. Camera capture spans
 * several calls that share the cameraEditor, cameraMedia and output fields, so the activity must
 * forward its permission and activity results to cameraPermissionResult and cameraResult.
 */
package cn.ixnofen.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CollectorScreens {
    /**
     * Base path for every request here; the roster adds query parameters, and the editor adds a
     * collector id and, for uploads, the media kind.
     */
    private static final String API = "/v1/partner/team/collectors";
    /**
     * Request codes that let the two result handlers recognise their own callbacks among those the
     * activity forwards.
     */
    private static final int CAMERA_PERMISSION = 325;
    private static final int CAMERA_CAPTURE = 326;
    private final MainActivity app;
    private final Ui ui;
    /**
     * A non-null cameraEditor marks a capture in progress; the three fields are set together and
     * cleared together by resetCamera.
     */
    private Editor cameraEditor;
    private Media cameraMedia;
    private Uri output;
    CollectorScreens(MainActivity activity) { app = activity; ui = activity.ui; }
    /**
     * A request made while another capture is pending is ignored. The editor and media are stored
     * before asking for permission because the answer arrives later through
     * cameraPermissionResult.
     */
    private void capture(Editor editor, Media media) {
        if (cameraEditor != null) return;
        cameraEditor = editor;
        cameraMedia = media;
        if (app.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            app.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        } else launchCamera();
    }
    /**
     * Returns false only for foreign request codes so the caller can keep routing. If the editor
     * left the window while the dialog was open, the pending capture is dropped without launching.
     */
    boolean cameraPermissionResult(int requestCode) {
        if (requestCode != CAMERA_PERMISSION) return false;
        if (cameraEditor == null) return true;
        if (!cameraEditor.panel.isAttachedToWindow()) resetCamera();
        else if (app.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launchCamera();
        else {
            cameraEditor.error("相机权限未开启，可从相册选择。");
            resetCamera();
        }
        return true;
    }
    private void launchCamera() {
        // Photo or video is chosen by identity against the editor's own video Media, not by
        // comparing kinds.
        boolean video = cameraMedia == cameraEditor.video;
        try {
            output = CollectorCaptureProvider.allocate(app, video);
            Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output);
            // The URI is also placed in the clip data so the read and write grant flags apply to
            // it for the camera app.
            capture.setClipData(ClipData.newRawUri("采集员附件", output));
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Some camera apps ignore the output URI; the result handler then
            // falls back to a content URI returned in the result intent.
            if (video) capture.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50L * 1024L * 1024L);
            app.startActivityForResult(capture, CAMERA_CAPTURE);
        } catch (IOException | RuntimeException e) {
            cameraEditor.error("无法打开系统相机，可从相册选择。");
            // Releases any output already allocated before the failure, then clears the pending
            // state so a later capture can start.
            CollectorCaptureProvider.discard(app, output);
            resetCamera();
        }
    }
    /**
     * State is copied into locals and reset first, so every return below leaves no stale capture
     * behind. The URI grants are revoked before the result is inspected.
     */
    boolean cameraResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CAMERA_CAPTURE) return false;
        Editor editor = cameraEditor;
        Media media = cameraMedia;
        Uri captured = output;
        resetCamera();
        if (captured == null) return true;
        app.revokeUriPermission(captured, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A cancelled capture, or one whose editor is gone, has its output file discarded and
        // nothing selected.
        if (resultCode != Activity.RESULT_OK || editor == null || !editor.panel.isAttachedToWindow()) {
            CollectorCaptureProvider.discard(app, captured);
            return true;
        }
        File file = CollectorCaptureProvider.ownedFile(app, captured);
        // A non-empty owned file is handed to selectMedia, which takes over discarding it if
        // validation fails.
        if (file != null && file.length() > 0) editor.selectMedia(media, captured);
        else {
            Uri fallback = data == null ? null : data.getData();
            // Accepts the result intent's URI only if it is a content URI different from the
            // allocated one; the unused allocated file is discarded either way.
            if (fallback != null && "content".equals(fallback.getScheme()) && !fallback.equals(captured)) editor.selectMedia(media, fallback);
            else editor.error("相机没有返回可用的" + media.label + "，请重新拍摄或从相册选择。");
            CollectorCaptureProvider.discard(app, captured);
        }
        return true;
    }
    private void resetCamera() {
        cameraEditor = null;
        cameraMedia = null;
        output = null;
    }
    /**
     * A null selector opens the roster for management; select passes a callback and opens it for
     * picking.
     */
    void open() { open(null); }
    void select(Consumer<JSONObject> callback) { open(callback); }
    private void open(Consumer<JSONObject> selector) { app.push(new Roster(selector)::show); }
    private void edit(JSONObject collector, Consumer<JSONObject> saved) { app.push(new Editor(collector, saved)::show); }
    /**
     * Both non-numeric text and values at or below zero end as IllegalArgumentException, since
     * NumberFormatException extends it. Example: "172.5" returns 172.5; "0" has signum 0 and
     * throws; "" throws while parsing.
     */
    private static BigDecimal positive(EditText field){BigDecimal number=new BigDecimal(field.getText().toString().trim());if(number.signum()<=0)throw new IllegalArgumentException();return number;}
    private static String rowVersion(JSONObject collector) {
        // Builds a quoted version tag from row_version; row_version 7 gives "7" in quotes. A new
        // collector has no tag, and a missing field yields 0.
        return collector == null ? null : "\"" + collector.optLong("row_version") + "\"";
    }
    private final class Roster {
        /**
         * confirmed is null in management mode. selected survives paging and searching, and load
         * counts requests so late responses can be recognised.
         */
        final Consumer<JSONObject> confirmed; JSONObject selected; String query = ""; int page = 1; long load;
        Roster(Consumer<JSONObject> picked){confirmed=picked;}
        void show(){
            // In pick mode, a collector created from here becomes the selection once saved.
            LinearLayout root=ui.column(); if(confirmed!=null)ui.add(root,ui.notice("请选择实际佩戴设备的人员。采集员使用团队档案，无需登录 App。",Ui.INK,Ui.TINT));
            // Searching trims the query and restarts at page 1.
            EditText search=ui.field("搜索采集员姓名",InputType.TYPE_CLASS_TEXT);search.setText(query);ui.gap(root,8);ui.add(root,search);LinearLayout list=ui.column();Button done=ui.button("确认采集员",true);done.setOnClickListener(v->{if(selected!=null)confirmed.accept(selected);});ui.add(root,ui.button("搜索",false,()->{query=search.getText().toString().trim();page=1;load(list,done);}));ui.add(root,list);if(app.leader())ui.add(root,ui.button("新建采集员",false,()->edit(null,saved->{if(confirmed!=null)selected=saved;})));
            if(confirmed==null)app.showChild("采集员",root);else app.showChild("选择采集员",root,done);load(list,done);
        }
        void load(LinearLayout list,Button done){
            // Each call takes a new token and disables the confirm button until its own response
            // arrives.
            long token=++load;list.removeAllViews();ui.add(list,ui.text("正在读取采集员…",14,Ui.MUTED));done.setEnabled(false);done.setAlpha(.55f);
            // Pick mode asks only for ACTIVE collectors; the page size is 25.
            app.get(API+"?page="+page+"&limit=25"+(confirmed==null?"":"&state=ACTIVE")+(query.isEmpty()?"":"&q="+MainActivity.encode(query)),(json,err)->{
                // Responses for a detached list or an older token are dropped. A missing data
                // array counts as an error and offers a retry.
                if(!list.isAttachedToWindow()||token!=load)return;list.removeAllViews();JSONArray data=json==null?null:json.optJSONArray("data");if(err!=null||data==null){ui.add(list,ui.notice(err==null?"采集员数据格式不正确":err,Ui.RED,Ui.RED_BG));ui.add(list,ui.button("重新读取",false,()->load(list,done)));return;}
                if(data.length()==0)ui.add(list,ui.notice("未找到采集员。",Ui.MUTED,Ui.CANVAS));
                // Re-enables confirmation when a collector chosen on an earlier page is still
                // selected.
                if(selected!=null){done.setText("确认采集员 · "+selected.optString("name"));done.setEnabled(true);done.setAlpha(1);}
                // Each row is tagged with its id for highlight. In management mode a tap opens the
                // editor with a no-op callback; in pick mode it selects the row.
                for(int i=0;i<data.length();i++){JSONObject collector=data.optJSONObject(i);if(collector==null)continue;String label=collector.optString("name");String meta=collector.optString("height_cm")+" cm · "+collector.optString("weight_kg")+" kg";if("DISABLED".equals(collector.optString("state")))meta+=" · 已停用";LinearLayout row=ui.listAction(label,meta,()->{if(confirmed==null)edit(collector,ignored->{});else{selected=collector;highlight(list);done.setText("确认采集员 · "+label);done.setEnabled(true);done.setAlpha(1);}});row.setTag(collector.optString("id"));ui.add(list,row);ui.gap(list,6);}
                // Next appears only while page is below total_pages, which defaults to 1, so a
                // missing meta leaves only the previous button.
                JSONObject meta=json.optJSONObject("meta");if(page>1)ui.add(list,ui.button("上一页",false,()->{page--;load(list,done);}));if(meta!=null&&page<meta.optInt("total_pages",1))ui.add(list,ui.button("下一页",false,()->{page++;load(list,done);}));highlight(list);
            });
        }
        /**
         * Only rows carrying a String tag are styled; a row is active when its tag equals the
         * selected id.
         */
        void highlight(LinearLayout list){if(confirmed==null)return;for(int i=0;i<list.getChildCount();i++){View child=list.getChildAt(i);Object tag=child.getTag();if(tag instanceof String){boolean active=selected!=null&&selected.optString("id").equals(tag);ui.ripple(child,active?Ui.TINT:0,12,active?Ui.BRAND:Ui.LINE);child.setSelected(active);}}}
    }
    private static final class Media {
        /**
         * uri is a local file still to upload, key its upload idempotency key, and clear asks the
         * next save to remove the server copy. thumbnailSource records which URI or path the
         * cached thumbnail belongs to.
         */
        final String kind,label,mime;Uri uri;String key;boolean clear;Bitmap thumbnail;ImageView thumbnailView;String thumbnailSource="";LinearLayout section;
        Media(String type,String name,String contentType){kind=type;label=name;mime=contentType;}
    }
    private final class Editor {
        /**
         * Only leaders can edit; others get a read-only detail view.
         */
        final boolean editable; final Consumer<JSONObject> saved; final Media photo=new Media("photo","照片","image/*"), video=new Media("video","视频","video/*");
        /**
         * busy covers reads and saves. profileSaved lets a retry after a failed upload skip the
         * profile write. writeKey stays the same while requestBody is unchanged, so retried writes
         * reuse it. invalidFields marks a status shown by fieldError.
         */
        JSONObject model; String etag; LinearLayout panel; EditText name,height,weight; TextView status; Button save; boolean busy, profileSaved; String writeKey; String requestBody=""; boolean invalidFields;
        Editor(JSONObject source,Consumer<JSONObject> callback){editable=app.leader();saved=callback;model=source;etag=rowVersion(source);}
        void show(){panel=ui.column();status=ui.text("",14,Ui.RED);save=ui.button("保存采集员",true,this::save);
            sectionTitle("基本资料",editable?"必填":"");LinearLayout basic=ui.card();name=input(basic,"姓名","","name",InputType.TYPE_CLASS_TEXT);ui.divider(basic);LinearLayout body=ui.row();LinearLayout left=ui.column(),right=ui.column();height=input(left,"身高","cm","height_cm",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);weight=input(right,"体重","kg","weight_kg",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);ui.flexible(body,left);ui.gap(body,14);ui.flexible(body,right);ui.add(basic,body);ui.add(panel,basic);status.setVisibility(View.GONE);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);ui.add(panel,status);
            // When the panel leaves the window while idle, pending local files are discarded;
            // during a save they stay for the upload.
            ui.gap(panel,18);sectionTitle("照片与视频","选填");LinearLayout media=ui.row();photo.section=ui.column();video.section=ui.column();ui.flexible(media,photo.section);ui.gap(media,10);ui.flexible(media,video.section);ui.add(panel,media);renderMedia(photo);renderMedia(video);panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){}public void onViewDetachedFromWindow(View v){if(!busy)for(Media item:new Media[]{photo,video})CollectorCaptureProvider.discard(app,item.uri);}});if(editable)app.showChild(model==null?"新建采集员":"编辑采集员",panel,save);else app.showChild("采集员详情",panel);
        }
        void sectionTitle(String title,String note){LinearLayout row=ui.row();ui.flexible(row,ui.heading(title,18));row.addView(ui.text(note,13,Ui.MUTED));ui.add(panel,row);ui.gap(panel,8);}
        /**
         * Typing hides the status only when it came from fieldError, so save and upload messages
         * remain visible.
         */
        EditText input(LinearLayout card,String label,String suffix,String key,int type){TextView title=ui.text(label,13,Ui.MUTED);ui.add(card,title);EditText field=ui.field(label,type);field.setId(View.generateViewId());title.setLabelFor(field.getId());field.setBackground(null);field.setOnFocusChangeListener(null);field.setSingleLine();field.setMinHeight(ui.dp(44));field.setPadding(0,0,0,0);field.setTextSize(20);field.setText(model==null?"":model.optString(key,""));field.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){if(invalidFields){invalidFields=false;status.setVisibility(View.GONE);}}public void afterTextChanged(Editable s){}});field.setEnabled(editable);LinearLayout row=ui.row();ui.flexible(row,field);if(!suffix.isEmpty())row.addView(ui.text(suffix,13,Ui.MUTED));ui.add(card,row);return field;}
        /**
         * Media counts as present if a local file is pending or the model still has a server path.
         */
        void renderMedia(Media media){media.section.removeAllViews();String path=mediaPath(media);boolean present=media.uri!=null||!path.isEmpty();boolean video=media==this.video;
            String label=(present?"预览":editable?"添加":"未添加")+media.label;LinearLayout frame=ui.column();ui.ripple(frame,Ui.WHITE,14,Ui.LINE);frame.setClipToOutline(true);frame.setPadding(ui.dp(1),ui.dp(1),ui.dp(1),ui.dp(1));
            FrameLayout thumb=new FrameLayout(app);thumb.setBackgroundColor(video?-1838864:-1708038);ImageView preview=new ImageView(app);media.thumbnailView=preview;preview.setScaleType(ImageView.ScaleType.CENTER);preview.setImageResource(video?R.drawable.ic_collector_video:R.drawable.ic_collector_photo);thumb.addView(preview,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));frame.addView(thumb,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ui.dp(90)));
            LinearLayout body=ui.column();body.setPadding(ui.dp(10),ui.dp(8),ui.dp(10),ui.dp(10));ui.add(body,ui.heading(label,15));ui.add(body,ui.text(media.uri!=null?"保存后上传":present?"已上传":editable?(video?"录制 / 从相册选":"拍照 / 从相册选"):"暂无附件",12,Ui.MUTED));ui.add(frame,body);ui.add(media.section,frame);
            // Clicking is disabled while busy. An absent item opens the chooser, a pending file
            // previews directly, and a server copy is fetched to a temporary file that preview
            // deletes.
            if(!busy&&(editable||present)){frame.setContentDescription(label);frame.setFocusable(true);frame.setOnClickListener(v->{if(!present)choose(media);else if(media.uri!=null)preview(media,media.uri,false);else app.openCollectorMedia(path,u->preview(media,u,true),this::error);});}
            // Removing a server-only item sets clear; removing a pending file discards it. Either
            // way profileSaved is reset so the next save rewrites the profile.
            if(present&&editable&&!busy){TextView more=ui.text("•••",16,Ui.WHITE);more.setGravity(Gravity.CENTER);more.setContentDescription(media.label+"更多操作");more.setFocusable(true);more.setBackground(ui.shape(-853525674,20,0));FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ui.dp(40),ui.dp(40),Gravity.END|Gravity.TOP);lp.setMargins(0,ui.dp(3),ui.dp(3),0);thumb.addView(more,lp);more.setOnClickListener(v->menu(media.label+"操作",new String[]{"更换"+media.label,"移除"+media.label},which->{if(which==0)choose(media);else{if(media.uri==null)media.clear=true;CollectorCaptureProvider.discard(app,media.uri);media.uri=null;profileSaved=false;renderMedia(media);}}));}
            // The thumbnail is rebuilt only when its source changes. Server videos get no fetched
            // thumbnail; server photos are fetched after a post and dropped if the source changed
            // meanwhile.
            String id=media.uri==null?path:media.uri.toString();if(!id.equals(media.thumbnailSource)){media.thumbnailSource=id;media.thumbnail=null;if(media.uri!=null)loadThumbnail(media,id,media.uri,false);else if(!path.isEmpty()&&!video){String expected=id;panel.post(()->{if(panel.isAttachedToWindow()&&expected.equals(media.thumbnailSource))app.openCollectorMedia(path,u->loadThumbnail(media,expected,u,true),e->{});});}}
            displayThumbnail(media);
        }
        /**
         * Temporary files are deleted once decoded, and results for an outdated source are
         * ignored.
         */
        void loadThumbnail(Media media,String expected,Uri uri,boolean temporary){CollectorMediaImages.read(app,uri,media==video,400,image->{if(temporary)new File(uri.getPath()).delete();if(!expected.equals(media.thumbnailSource))return;media.thumbnail=image;displayThumbnail(media);});}
        void displayThumbnail(Media media){if(media.thumbnail==null||media.thumbnailView==null)return;media.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);media.thumbnailView.setImageBitmap(media.thumbnail);}
        /**
         * The dialog must be shown before its window is moved to the bottom and resized to full
         * width.
         */
        void menu(String title,String[] items,IntConsumer selected){AlertDialog dialog=new AlertDialog.Builder(app).setTitle(title).setItems(items,(ignored,index)->selected.accept(index)).setNegativeButton("取消",null).create();dialog.show();dialog.getWindow().setGravity(Gravity.BOTTOM);dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);}
        void choose(Media media){menu("添加"+media.label,new String[]{media==photo?"直接拍照":"直接录制视频","从相册选择"+media.label},which->{if(which==0)capture(this,media);else app.chooseCollectorMedia(media.mime,selected->selectMedia(media,selected));});}
        /**
         * Type and size are checked on a pool thread, and the outcome is applied on the UI thread.
         * A photo must be JPEG or PNG up to 5 MiB, so a 6,000,000-byte JPEG is rejected. A
         * zero-length file is rejected as empty.
         */
        void selectMedia(Media media,Uri candidate){if(!panel.isAttachedToWindow()){CollectorCaptureProvider.discard(app,candidate);return;}boolean video=media==this.video;progress(true,"正在读取"+media.label+"…");AsyncTask.THREAD_POOL_EXECUTOR.execute(()->{String error;try(AssetFileDescriptor descriptor=app.getContentResolver().openAssetFileDescriptor(candidate,"r")){String type=app.getContentResolver().getType(candidate);boolean acceptedType=video?"video/mp4".equals(type)||"video/webm".equals(type):"image/jpeg".equals(type)||"image/png".equals(type);int maxMiB=video?50:5;error=!acceptedType?(video?"请选择 MP4 或 WebM 视频。":"请选择 JPG 或 PNG 照片。"):descriptor==null||descriptor.getLength()==0?"选定的文件为空。":descriptor.getLength()>maxMiB*1024L*1024L?media.label+"不能超过 "+maxMiB+" MiB。":null;}catch(IOException|RuntimeException ignored){error="无法读取所选文件，请重新选择。";}final String result=error;app.runOnUiThread(()->{if(!panel.isAttachedToWindow()){CollectorCaptureProvider.discard(app,candidate);return;}if(result==null){if(!candidate.equals(media.uri))CollectorCaptureProvider.discard(app,media.uri);media.uri=candidate;media.clear=false;media.key=UUID.randomUUID().toString();}else CollectorCaptureProvider.discard(app,candidate);progress(false,result==null?"":result);});});}
        void error(String text){invalidFields=false;status.setVisibility(View.VISIBLE);status.setText(text);}
        void fieldError(String text){error(text);invalidFields=true;}
        /**
         * Returns an empty path for a new collector, a cleared item, or a JSON null URL.
         */
        String mediaPath(Media media){return model==null||media.clear||model.isNull(media.kind+"_url")?"":model.optString(media.kind+"_url");}
        /**
         * When a server video is previewed from a temporary file before any thumbnail exists, a
         * thumbnail is loaded from it. Closing the dialog stops playback and deletes the temporary
         * file.
         */
        void preview(Media media,Uri uri,boolean temporary){if(!panel.isAttachedToWindow()){if(temporary)new File(uri.getPath()).delete();return;}LinearLayout content=ui.column();final VideoView playback;if(media==video){playback=new VideoView(app);playback.setMediaController(new MediaController(app));playback.setVideoURI(uri);if(temporary&&media.thumbnail==null)loadThumbnail(media,media.thumbnailSource,uri,false);content.addView(playback,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ui.dp(220)));}else{playback=null;ImageView image=new ImageView(app);image.setContentDescription("采集员照片");image.setScaleType(ImageView.ScaleType.FIT_CENTER);CollectorMediaImages.read(app,uri,false,1440,bitmap->{if(bitmap!=null)image.setImageBitmap(bitmap);else error("无法显示这张照片。");});content.addView(image,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ui.dp(240)));}AlertDialog dialog=new AlertDialog.Builder(app).setTitle("预览"+media.label).setView(content).setPositiveButton("关闭",null).create();dialog.setOnDismissListener(ignored->{if(playback!=null)playback.stopPlayback();if(temporary)new File(uri.getPath()).delete();});dialog.show();
            if(playback!=null)playback.start();}
        /**
         * The name limit counts code points, so a character outside the BMP counts once. Clearing
         * is sent as an explicit JSON null for the URL field.
         */
        void save(){if(busy||!editable)return;String value=name.getText().toString().trim();if(value.isEmpty()||value.codePointCount(0,value.length())>200){fieldError("请填写 1 到 200 字的姓名。");return;}JSONObject body=new JSONObject();try{BigDecimal stature=positive(height),mass=positive(weight);body.put("name",name.getText().toString().trim()).put("height_cm",stature).put("weight_kg",mass);for(Media media:new Media[]{photo,video})if(media.clear)body.put(media.kind+"_url",JSONObject.NULL);}catch(IllegalArgumentException invalid){fieldError("请填写大于 0 的身高和体重。");return;}catch(JSONException invalid){error("无法构建采集员资料。");return;}
            // An unchanged body that was already saved goes straight to uploads. A new write key
            // is made only when the body changed, so retrying the same body reuses the key. New
            // collectors are POSTed; existing ones are PATCHed with the current etag.
            progress(true,"正在保存采集员…");if(profileSaved&&requestBody.equals(body.toString())){upload(photo);return;}if(!requestBody.equals(body.toString())){requestBody=body.toString();writeKey=UUID.randomUUID().toString();}SecondaryScreens.Callback done=(json,err)->{if(err==null&&accept(json)){profileSaved=true;photo.clear=false;video.clear=false;upload(photo);}else progress(false,err==null?"无法确认采集员保存结果，请重试。":err);};if(model==null)app.post(API,body,writeKey,null,done);else app.patch(API+"/"+MainActivity.encode(model.optString("id")),body,writeKey,etag,done);}
        /**
         * Uses model's id, which accept has set even for a collector just created. A failure
         * leaves the pending file in place so the next save can retry it.
         */
        void upload(Media media){if(media.uri==null){afterMedia(media);return;}progress(true,"已保存档案，正在上传"+media.label+"…");Uri source=media.uri;String type=app.getContentResolver().getType(source);app.uploadCollectorMedia(API+"/"+MainActivity.encode(model.optString("id"))+"/"+media.kind,source,type,media.key,etag,(json,err)->{if(err==null&&accept(json)){CollectorCaptureProvider.discard(app,media.uri);media.uri=null;afterMedia(media);}else progress(false,"档案已保存，"+media.label+"未确认上传。"+(err==null?"请重试。":err));});}
        /**
         * Chains the photo upload, then the video upload, then the saved callback; it goes back
         * only if the panel is still shown.
         */
        void afterMedia(Media completed){if(completed==photo)upload(video);else{saved.accept(model);if(panel.isAttachedToWindow())app.onBackPressed();}}
        /**
         * A response counts only if data carries a non-empty id. The etag falls back to the
         * profile's row_version.
         */
        boolean accept(JSONObject json){JSONObject profile=json==null?null:json.optJSONObject("data");if(profile==null||profile.optString("id").isEmpty())return false;model=profile;etag=json.optString("etag",rowVersion(profile));return true;}
        /**
         * Re-renders both media sections so their click handlers follow busy.
         */
        void progress(boolean active,String text){invalidFields=false;busy=active;save.setEnabled(!active);name.setEnabled(!active);height.setEnabled(!active);weight.setEnabled(!active);status.setTextColor(active?Ui.MUTED:Ui.RED);status.setText(text);status.setVisibility(text.isEmpty()?View.GONE:View.VISIBLE);renderMedia(photo);renderMedia(video);}
    }
}
