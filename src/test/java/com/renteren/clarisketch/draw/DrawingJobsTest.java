/*
 * Robolectric tests that drive the drawing screen through the DrawingScreen helper: they press its
 * buttons, send it commands and feed it synthetic touches, then check the page's items in their
 * saved Cache.Page form along with the view's state. Every screen test starts a new drawing from
 * the launcher, and most click Record first; that click waits until the view is drawing, so
 * strokes made after it are kept. The eraser tests call speak() so recorded time moves on. The
 * last tests check PolylineShape, DrawPath, BezierFitter and BitmapLayer directly, without a
 * screen.
 */
package com.renteren.clarisketch.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.renteren.cache.SketchProto.Cache;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.command.SetPenAlphaCommand;
import com.renteren.clarisketch.command.SetPenColorCommand;
import com.renteren.clarisketch.command.SetPenCommand;
import com.renteren.clarisketch.command.SetPenWidthCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixed w1280dp-h800dp qualifier sets the layout that the touch points and the popup cell
 * arithmetic below are measured against.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(application = com.renteren.clarisketch.TestClarisketchApplication.class, qualifiers = "w1280dp-h800dp")
public class DrawingJobsTest {
    @org.junit.After
    public void tearDown() {
        // speak() installs a static audio source, so it is cleared after each test to keep later
        // tests from getting its input.
        org.robolectric.shadows.ShadowAudioRecord.clearSource();
    }

    @Test
    public void freehandStrokeIsFittedOnTheLayerAndCanBeUndone() {
        DrawingScreen s = DrawingScreen.newDrawing();
        assertFalse(s.shown(R.id.undo));
        // The stroke starts at (100,100) and takes 8 steps of (6,4), so it ends at (148,132).
        s.click(R.id.record).stroke(100, 100, 6, 4);
        assertEquals(1, s.page().getLayers().size());
        assertEquals(1, s.items().size());
        // A freehand stroke leaves the type unset; the shape tools set it, as
        // shapeToolsDrawTheirShapes checks.
        assertFalse(s.items().get(0).hasType());
        assertTrue(s.shown(R.id.undo));
    }

    @Test
    public void chosenPenColourOpacityWidthAndLayerGoToTheNextStroke() {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record);
        // Putting the pen on Layer.Background is what makes the stroke's layer come out as BACK
        // further down.
        s.command(new SetPenCommand(DrawingController.createDefaultPaint(), Layer.Background));
        s.command(new SetPenColorCommand(Color.RED)).command(new SetPenAlphaCommand(0.5f)).command(new SetPenWidthCommand(9f));
        s.stroke(100, 100, 6, 4);
        Cache.Page stroke = s.items().get(0);
        // Half of 255 is 127.5, and the stored alpha is expected to be 127.
        assertEquals(Color.argb(127, 255, 0, 0), stroke.getColor());
        assertEquals(9f, stroke.getStrokeWidth(), 0.01f);
        assertEquals(Cache.Layer.BACK, stroke.getLayer());

        // Each palette slot draws and shows the pen its layout gives it.
        assertPen(s.click(R.id.penF2).drawn(100, 200), 0xFFD32F2F, "1pt", Cache.Layer.FORE);
        assertPen(s.click(R.id.penF1).drawn(100, 300), 0xFF000000, "1pt", Cache.Layer.FORE);
        // Unlike the foreground slots, penB2 gives a half-transparent colour (alpha 0x80) at 10pt
        // on the back layer.
        assertPen(s.click(R.id.penB2).drawn(100, 400), 0x8076FF03, "10pt", Cache.Layer.BACK);
        // icon() reads the colour of the Paint inside the button's drawable, so this checks what
        // the slot shows, not just what it draws.
        assertEquals(0xFFD32F2F, s.icon(R.id.penF2));

        // A colour picked in penF2's popup stays with penF2 alone, also on the next opening of the drawing screen.
        s.click(R.id.penF2).click(R.id.penF2);
        android.view.View attrs = s.activity.findViewById(R.id.pen_attrs);
        assertTrue(attrs.isShown());
        // Drawing the popup once into a bitmap of its own size runs its drawing code before it
        // gets the tap below.
        attrs.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(attrs.getWidth(), attrs.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // The cell size, padding and text height are given in dp and turned into pixels so the tap
        // lands on the same cell at any density.
        int cell = com.renteren.language.AppUtils.dpToPx(48), pad = com.renteren.language.AppUtils.dpToPx(8), text = com.renteren.language.AppUtils.dpToPx(14);
        // These are the centres of a cell column and row: with one pixel per dp, x = 24 + 96 + 168
        // = 288 and y = 16 + 28 + 72 = 116.
        float x = pad * 3 + cell * 2 + cell * 3.5f, y = pad * 2 + text * 2 + cell * 1.5f;
        // A DOWN followed by an UP at the same point makes a tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            attrs.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // Back closes the popup before the next stroke.
        s.activity.onBackPressed();
        int picked = s.drawn(300, 200).getColor();
        // The exact cell colour is not checked, only that it differs from the slot's default and
        // is fully opaque.
        assertTrue(picked != 0xFFD32F2F && Color.alpha(picked) == 0xFF);
        // A second screen opened from the launcher reads the palette again, so the pick has to be
        // stored, not just held in memory.
        DrawingScreen r = DrawingScreen.newDrawing().click(R.id.record);
        assertEquals(picked, r.icon(R.id.penF2));
        // Only penF2 took the pick; penF1 keeps its default black.
        assertEquals(0xFF000000, r.icon(R.id.penF1));
        assertEquals(picked, r.click(R.id.penF2).drawn(100, 200).getColor());
        assertPen(r.click(R.id.penF3).drawn(100, 300), 0xFF1976D2, "1pt", Cache.Layer.FORE);
        assertPen(r.click(R.id.penB1).drawn(100, 400), 0x80FFEB3B, "10pt", Cache.Layer.BACK);
    }

    /**
     * The width is given as a pt string and turned into pixels by DimenParser, so the check holds
     * at any density; the tolerance is 0.01.
     */
    static void assertPen(Cache.Page stroke, int color, String width, Cache.Layer layer) {
        assertEquals(color, stroke.getColor());
        assertEquals(com.renteren.language.DimenParser.parse(width), stroke.getStrokeWidth(), 0.01f);
        assertEquals(layer, stroke.getLayer());
    }

    @Test
    public void shapeToolsDrawTheirShapes() {
        // tool() opens the tool popup and picks the entry; the rectangle drag runs from (50,50) to
        // (130,114).
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record).tool(R.id.tool_rect).stroke(50, 50, 10, 8);
        s.tool(R.id.tool_oval).stroke(200, 50, 10, 8);
        s.tool(R.id.tool_arrow).stroke(50, 300, 10, 8);
        // The second drag starts at (280,364), where the first one ended (200 + 8*10, 300 + 8*8),
        // so it continues the same polyline and does not add a new item.
        s.tool(R.id.tool_lines).stroke(200, 300, 10, 8).stroke(280, 364, -6, 5);
        List<Integer> types = new ArrayList<>();
        for (Cache.Page item : s.items()) types.add(item.getType());
        assertEquals(java.util.Arrays.asList(2, 3, 5, 4), types);
        // The three points are the first drag's start, the shared point (280,364) and the second
        // drag's end at (232,404).
        assertEquals(3, s.items().get(3).getPointsCount());
    }

    @Test
    public void eraserCutsStrokesInTimeAndPermanentEraserRemovesThem() throws Exception {
        // A voice is needed so recorded time advances; the one-second wait lets recording get
        // going before the first stroke.
        DrawingScreen.speak();
        DrawingScreen s = DrawingScreen.newDrawing().command(CommandType.StartRecording).waitMs(1000);
        s.stroke(100, 100, 6, 4).waitMs(300);
        // This drag runs from (100,140) up to (148,108) and crosses the first stroke at (130,120).
        s.tool(R.id.eraser).stroke(100, 140, 6, -4);
        Cache.Page cut = s.items().get(0);
        // The eraser keeps the stroke but gives it a cutoff time later than its end time, which is
        // what cuts it in time.
        assertTrue(cut.getCutoff() > cut.getEndTime());
        s.command(CommandType.Undo);
        // Undo sets the cutoff back to 0, and Redo restores the exact earlier value.
        assertEquals(0, s.items().get(0).getCutoff());
        s.command(CommandType.Redo);
        assertEquals(cut.getCutoff(), s.items().get(0).getCutoff());
        // (112,108) lies on the first stroke (100 + 12*4/6 = 108); a short two-step finger drag
        // there with the permanent eraser removes that item outright, leaving 1 of 2.
        s.tool(R.id.permanent_eraser).stroke(112, 108, 1, 1, 2, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(1, s.items().size());
        // Undoing the permanent erase brings the removed item back, so the count is 2 again.
        s.command(CommandType.Undo);
        assertEquals(2, s.items().size());
    }

    @Test
    public void undoAndRedoFollowTheHistoryAndTheButtons() {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record).click(R.id.penF1);
        // Undo with an empty history changes nothing and leaves the page empty.
        s.command(CommandType.Undo);
        assertEquals(0, s.items().size());
        s.stroke(100, 100, 6, 4).tool(R.id.tool_rect).stroke(300, 300, 6, 4);
        s.command(CommandType.Undo);
        assertEquals(1, s.items().size());
        assertTrue(s.shown(R.id.redo));
        s.command(CommandType.Undo);
        assertEquals(0, s.items().size());
        assertFalse(s.shown(R.id.undo));
        // Two redos replay both strokes; the second item is the rectangle (type 2), and with
        // nothing left to redo the button hides.
        s.command(CommandType.Redo).command(CommandType.Redo);
        assertEquals(2, s.items().get(1).getType());
        assertFalse(s.shown(R.id.redo));
        // A new stroke after an undo drops the undone step, so Redo stays hidden.
        s.command(CommandType.Undo).stroke(50, 400, 6, 4);
        assertFalse(s.shown(R.id.redo));
    }

    @Test
    public void newGroupAndEditModeMovesTheSelectedGroup() {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record);
        // After new_group the second stroke goes into its own layer, which gives two layers.
        s.stroke(100, 100, 6, 4).click(R.id.new_group).stroke(300, 400, 6, 4);
        assertEquals(2, s.page().getLayers().size());
        SketchLayer moved = s.page().getLayers().get(0);
        Rect before = new Rect();
        moved.fillBounds(before);
        // In edit mode a tiny drag at (112,108), a point on the first stroke, selects the first
        // group.
        s.click(R.id.edit).stroke(112, 108, 0.5f, 0.5f, 2, MotionEvent.TOOL_TYPE_FINGER);
        assertTrue(moved.getEditMode());
        // The move is checked against a 2-pixel tolerance, and the top edge must stay where it
        // was.
        s.stroke(112, 108, 10, 0, 10, MotionEvent.TOOL_TYPE_FINGER);
        Rect after = new Rect();
        moved.fillBounds(after);
        assertEquals(before.left + 50, after.left, 2);
        assertEquals(before.top, after.top, 2);
        // Undo puts the bounds back exactly, and Redo applies the move again without adding items.
        s.command(CommandType.Undo);
        moved.fillBounds(after);
        assertEquals(before, after);
        s.command(CommandType.Redo);
        moved.fillBounds(after);
        assertEquals(before.left + 50, after.left, 2);
        assertEquals(2, s.items().size());
        // (162,108) is the selection point after the 50-pixel move; once back in draw mode a drag
        // from there must leave the group where it is.
        s.click(R.id.draw).stroke(162, 108, 10, 0, 10, MotionEvent.TOOL_TYPE_FINGER);
        moved.fillBounds(after);
        assertEquals(before.left + 50, after.left, 2);
    }

    @Test
    public void copyDuplicatesTheSelectedGroupAndUndoRemovesTheCopy() {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record).stroke(100, 100, 6, 4);
        SketchLayer group = s.page().getLayers().get(0);
        Rect before = new Rect();
        group.fillBounds(before);
        s.click(R.id.edit).stroke(112, 108, 0.5f, 0.5f, 2, MotionEvent.TOOL_TYPE_FINGER);
        // With copy on, the drag moves a new copy while the selected group stays where it was.
        s.click(R.id.copy).stroke(112, 108, 10, 0, 10, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(2, s.page().getLayers().size());
        Rect original = new Rect(), copy = new Rect();
        group.fillBounds(original);
        s.page().getLayers().get(1).fillBounds(copy);
        assertEquals(before, original);
        assertEquals(before.left + 50, copy.left, 2);
        // The copy doubles the items, and Undo removes its layer again.
        assertEquals(2, s.items().size());
        s.command(CommandType.Undo);
        assertEquals(1, s.page().getLayers().size());
        s.command(CommandType.Redo);
        assertEquals(2, s.items().size());
    }

    @Test
    public void zoomCommandsAndKeysScaleTheView() {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record);
        // Each ZoomIn multiplies the scale by 1.1: 1.1 * 1.1 = 1.21.
        s.command(CommandType.ZoomIn).command(CommandType.ZoomIn);
        assertEquals(1.21f, s.scale(), 0.001f);
        // ZoomOut multiplies by 0.9, so 1.21 * 0.9 = 1.089 rather than 1.1.
        s.command(CommandType.ZoomOut);
        assertEquals(1.089f, s.scale(), 0.001f);
        s.command(CommandType.ZoomOne);
        assertEquals(1f, s.scale(), 0.001f);
        // Ctrl with = acts like one ZoomIn from the scale of 1 that ZoomOne left.
        s.activity.onKeyDown(android.view.KeyEvent.KEYCODE_EQUALS, new android.view.KeyEvent(0, 0,
                android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_EQUALS, 0, android.view.KeyEvent.META_CTRL_ON));
        assertEquals(1.1f, s.scale(), 0.001f);
    }

    @Test
    public void pinchZoomsTheViewAndDrawsNothing() {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record);
        s.touch(MotionEvent.ACTION_DOWN, 200, 400, MotionEvent.TOOL_TYPE_FINGER);
        // The second finger goes down 100 pixels to the right of the first.
        s.touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 400, 300, 400);
        // The fingers move apart until they are 200 pixels apart (150 to 350), which doubles the
        // scale.
        s.touch2(MotionEvent.ACTION_MOVE, 190, 400, 310, 400).touch2(MotionEvent.ACTION_MOVE, 150, 400, 350, 400);
        s.touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 400, 350, 400);
        s.touch(MotionEvent.ACTION_UP, 150, 400, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(2f, s.scale(), 0.001f);
        // A two-finger gesture only zooms and adds no item.
        assertEquals(0, s.items().size());
    }

    @Test
    public void afterAStylusFingersDrawOnlyWhenAllowed() {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record);
        // Once a stylus has drawn, the finger_allow button shows and a finger alone no longer
        // draws.
        s.stroke(100, 100, 6, 4, 8, MotionEvent.TOOL_TYPE_STYLUS);
        assertTrue(s.shown(R.id.finger_allow));
        s.stroke(300, 300, 6, 4);
        assertEquals(1, s.items().size());
        // AllowFingerPaint hides the button and lets the finger stroke through, giving a second
        // item.
        s.command(CommandType.AllowFingerPaint).stroke(300, 300, 6, 4);
        assertFalse(s.shown(R.id.finger_allow));
        assertEquals(2, s.items().size());
    }

    @Test
    public void clearAllEmptiesThePageAndItsHistoryAndTheSketchGoesOn() throws Exception {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record);
        // Recording is stopped before clear_all is pressed.
        s.stroke(100, 100, 6, 4).stroke(200, 100, 6, 4).click(R.id.stop).click(R.id.clear_all);
        assertEquals(0, s.items().size());
        // Clearing drops the undo history as well as the items.
        assertFalse(s.drawing.canUndo());
        assertFalse(s.shown(R.id.undo));
        // Recording again after clearing still works, and what it draws is what gets saved.
        List<Cache.Page> drawn = s.click(R.id.record).stroke(300, 300, 10, 8).click(R.id.stop).items();
        assertEquals(1, drawn.size());
        s.back();
        // The sketch is reopened from the first gallery tile, and its item must match the drawn
        // one byte for byte.
        List<Cache.Page> loaded = s.open(0).items();
        assertEquals(1, loaded.size());
        assertTrue(java.util.Arrays.equals(drawn.get(0).toByteArray(), loaded.get(0).toByteArray()));
    }

    @Test
    public void clearAllThenBackLeavesTheEmptiedSketchOutOfTheGallery() throws Exception {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record);
        s.stroke(100, 100, 6, 4).click(R.id.stop).click(R.id.clear_all);
        // back() builds every tile before returning, so a count of 0 means the emptied sketch has
        // no tile.
        assertEquals(0, s.back().getAdapter().getCount());
    }

    @Test
    public void drawingGoesOnAfterTheScreenIsMadeAgain() throws Exception {
        // recreated() rebuilds the activity through a configuration change; the stroke drawn
        // before it must still be there.
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record).stroke(100, 100, 6, 4).recreated();
        assertEquals(1, s.items().size());
        // Recording and drawing keep working on the rebuilt screen.
        s.click(R.id.record).stroke(200, 100, 6, 4).click(R.id.stop);
        assertEquals(2, s.items().size());
    }

    @Test
    public void renameRefusesAnEmptyNameAndReadOnlyFollowsTheFlag() {
        DrawingScreen s = DrawingScreen.newDrawing();
        android.widget.TextView title = (android.widget.TextView) s.activity.findViewById(R.id.titleText);
        // Clicking the title opens a rename dialog, taken as the latest dialog shown.
        title.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText name = editText(dialog.getWindow().getDecorView());
        name.setText("");
        // With an empty name the OK button keeps the dialog open and puts an error on the field.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(name.getError() != null);
        name.setText("Trip");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so the dialog's dismissal is handled before the checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("Trip", title.getText().toString());
        // ToggleReadOnly flips the document flag, and pressing it twice sets it back.
        s.command(CommandType.ToggleReadOnly);
        assertTrue(com.renteren.storage.ModelUtils.hasFlag(s.drawing.getDocument().getFlags()));
        s.command(CommandType.ToggleReadOnly);
        assertFalse(com.renteren.storage.ModelUtils.hasFlag(s.drawing.getDocument().getFlags()));
    }

    @Test
    public void savedDrawingComesBackTheSameOnReopening() throws Exception {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record).click(R.id.penF1);
        // A blue pen of width 5 in the first group and a rectangle in a new group give two layers
        // to save.
        s.command(new SetPenColorCommand(Color.BLUE)).command(new SetPenWidthCommand(5f)).stroke(100, 100, 6, 4);
        s.click(R.id.new_group).tool(R.id.tool_rect).stroke(300, 300, 10, 8);
        List<Cache.Page> drawn = s.items();
        // The 500 ms wait keeps idling the main looper so the save can finish before the file is
        // reopened.
        s.command(CommandType.Save).waitMs(500);
        // The open intent names the saved file through the "cmd" and "docFilePath" extras.
        DrawingScreen r = new DrawingScreen(new android.content.Intent(s.activity, com.renteren.clarisketch.DrawingActivity.class)
                .putExtra("cmd", "open").putExtra("docFilePath", s.view.getDocumentPath())).waitMs(500);
        assertEquals(2, r.page().getLayers().size());
        List<Cache.Page> loaded = r.items();
        assertEquals(drawn.size(), loaded.size());
        for (int i = 0; i < drawn.size(); i++) {
            // Each item has to match in its serialized bytes, so every field of every stroke must
            // survive the save and load.
            assertTrue(java.util.Arrays.equals(drawn.get(i).toByteArray(), loaded.get(i).toByteArray()));
        }
    }

    /**
     * Depth-first search for the first EditText under v, or null if there is none.
     */
    static android.widget.EditText editText(android.view.View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void photoPageRotatesItsImage() throws Exception {
        // A 200 by 100 PNG in the cache directory stands in for the picked photo.
        java.io.File png = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image-drawing button starts a picker for a result, and the test answers it with the
        // file's URI.
        DrawingScreen s = DrawingScreen.fromLauncher(R.id.butNewImageDrawing);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(s.activity).getNextStartedActivityForResult();
        org.robolectric.Shadows.shadowOf(s.activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(png)));
        // Each frame() renders once on the test thread, so the loaded image and the rotation are
        // both applied before the reads.
        s.waitMs(1000).frame().command(CommandType.RotateImageRight).frame().waitMs(300).frame();
        List<Float> m = s.page().getLayers().get(0).toData().build().getWidths().getValuesList();
        // After a quarter turn right the first two stored values are 0 and -1, which is cos 90°
        // and -sin 90°.
        assertEquals(0f, m.get(0), 0.001f);
        assertEquals(-1f, m.get(1), 0.001f);
        s.command(CommandType.RotateImageLeft).frame().waitMs(300).frame();
        m = s.page().getLayers().get(0).toData().build().getWidths().getValuesList();
        // Turning left again brings the first value back to 1, which is cos 0.
        assertEquals(1f, m.get(0), 0.001f);
    }

    @Test
    public void eraserTapOnAStrokeCutsItAndCanBeUndone() throws Exception {
        DrawingScreen.speak();
        DrawingScreen s = DrawingScreen.newDrawing().command(CommandType.StartRecording).waitMs(1000);
        s.stroke(100, 100, 6, 4).waitMs(300);
        // A straight swipe across the stroke, too long for one step, leaves the eraser a single point.
        s.tool(R.id.eraser).stroke(124, 60, 0, 110, 1, MotionEvent.TOOL_TYPE_FINGER);
        // A cutoff above 0 shows that the single eraser point still cut the stroke.
        assertTrue(s.items().get(0).getCutoff() > 0);
        s.command(CommandType.Undo);
        assertEquals(0, s.items().get(0).getCutoff());
    }

    @Test
    public void selectionMovesAgainOnceZoomModeIsTurnedOff() {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record).stroke(100, 100, 6, 4);
        s.click(R.id.edit).stroke(112, 108, 0.5f, 0.5f, 2, MotionEvent.TOOL_TYPE_FINGER);
        // Turning zoom mode on and off again must leave the selection made in edit mode movable.
        s.drawing.setZoomMode(true);
        s.drawing.setZoomMode(false);
        // A move to (130,108), 18 pixels right of the selection point, must be handled, so the
        // call returns true.
        assertTrue(s.drawing.handleTouchMoveEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130, 108, 0), new android.graphics.PointF(130, 108)));
    }

    @Test
    public void appendedPageIsTheLocalPageAtTheEnd() {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record);
        Page first = s.page();
        // Seeking to Integer.MAX_VALUE moves to the end, which makes the appended page the current
        // one.
        s.command(CommandType.AppendPage);
        s.drawing.seekTo(Integer.MAX_VALUE, false);
        assertTrue(s.page() != first);
        // The appended page starts where the first page ends, so the controller's pageOffset
        // equals the first page's end time.
        assertEquals(first.getEndTime(), DrawingScreen.field(s.drawing, "pageOffset"));
    }

    @Test
    public void loadedPageLoadsItsBackground() {
        DrawingScreen s = DrawingScreen.newDrawing().click(R.id.record).stroke(100, 100, 6, 4);
        // The page is rebuilt from a group whose background holds a drawn layer's saved data;
        // loading it with fresh paints and an empty Timeline must fill the background.
        Page page = new Page(Cache.Group.newBuilder().setId(7).setBackground(s.page().getLayers().get(0).toData()).build());
        page.load(DrawingController.createDefaultPaint(), DrawingController.createDefaultPaint(), new Timeline());
        assertFalse(page.getBackground().isEmpty());
    }

    @Test
    public void polylineKeepsEachPointOnceAndBoundsNearIt() {
        android.graphics.Paint paint = DrawingController.createDefaultPaint();
        // With width 5 the bounds grow by 5 on every side: the points span 100..159 by 100..180,
        // so the expected Rect is (95,95,164,185).
        paint.setStrokeWidth(5);
        PolylineShape line = new PolylineShape(paint, Layer.Foreground);
        line.addPoint(point(100, 100));
        for (int i = 0; i < 10; i++) line.addPoint(point(150 + i, 180));
        Rect r = new Rect();
        line.getBounds(r);
        assertEquals(new Rect(95, 95, 164, 185), r);
        // canContinue is called twice in a row before the next point, and the count of three
        // checked below must hold anyway.
        line.canContinue();
        line.canContinue();
        line.addPoint(point(250, 300));
        // The line is committed with no simplification and an identity matrix, so the saved points
        // are not moved.
        line.commit(DrawPath.SimplifyMode.None, new android.graphics.Matrix());
        Cache.Page data = line.toData().build();
        // Twelve added points give three saved ones.
        assertEquals(3, data.getPointsCount());
        // Going on from the committed line
        line.addPoint(point(100, 250));
        line.getBounds(r);
        // The bounds cover the new point (100,250) and (159,180), the last of the ten points at
        // y=180.
        assertTrue(r.contains(100, 250) && r.contains(159, 180));
        // A line read back from a saved sketch
        PolylineShape saved = new PolylineShape(paint, paint, data);
        // A line loaded from saved data can be continued, and its bounds cover its saved points.
        assertTrue(saved.canContinue());
        saved.getBounds(r);
        assertTrue(r.contains(100, 100) && r.contains(159, 180));
    }

    /**
     * Both PointF arguments get the same coordinates.
     */
    static DrawPoint point(float x, float y) {
        return new DrawPoint(new android.graphics.PointF(x, y), new android.graphics.PointF(x, y));
    }

    @Test
    public void addingPointsWhileBoundsAreReadDoesNotHang() throws Exception {
        // The path is kept in a one-element array so the writer's lambda can replace it while the
        // reader reads it.
        final DrawPath[] path = {new DrawPath(DrawingController.createDefaultPaint(), Layer.Foreground)};
        Thread reader = new Thread(() -> {
            Rect r = new Rect();
            while (!Thread.currentThread().isInterrupted()) path[0].getBounds(r);
        });
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                // A new path every 50 points gives 400 short paths, each with points from
                // (100,100) to (149,198).
                if (i % 50 == 0) path[0] = new DrawPath(DrawingController.createDefaultPaint(), Layer.Foreground);
                path[0].addPoint(point(100 + i % 50, 100 + 2 * (i % 50)));
            }
        });
        // Daemon threads keep a stuck thread from holding the JVM open after the test.
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
        // The writer has 20 seconds; if it is still alive after that, adding points has hung.
        writer.join(20000);
        reader.interrupt();
        assertFalse(writer.isAlive());
    }

    @Test
    public void longStrokeIsFittedAndAnEmptiedTileDrawsNothing() {
        android.graphics.PointF[] points = new android.graphics.PointF[1200];
        // A sine wave 50 pixels high over x from 0 to 1199, with a period of about 251 points.
        for (int i = 0; i < points.length; i++) points[i] = new android.graphics.PointF(i, (float) (50 * Math.sin(i / 40.0)));
        ArrayList<com.renteren.curve.CubicBezier> curves = new ArrayList<>();
        // The curve is fitted with an error bound of 10.
        com.renteren.curve.BezierFitter.fitCurve(points, 10f, curves);
        assertFalse(curves.isEmpty());

        com.renteren.curve.BitmapLayer tile = new com.renteren.curve.BitmapLayer(new android.graphics.Point(0, 0), new android.graphics.RectF(0, 0, 10, 10));
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Rendering with a red bitmap returns true; rendering again with null returns false.
        assertTrue(tile.render(new android.graphics.Matrix(), new ArrayList<SketchLayer>(), DrawingView.Mode.DRAWING, red, 0, null));
        assertFalse(tile.render(new android.graphics.Matrix(), new ArrayList<SketchLayer>(), DrawingView.Mode.DRAWING, null, 0, null));
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888);
        tile.draw(new android.graphics.Canvas(out), null);
        // After the null render the tile draws nothing, so the centre pixel stays fully
        // transparent (0).
        assertEquals(0, out.getPixel(5, 5));
    }
}
