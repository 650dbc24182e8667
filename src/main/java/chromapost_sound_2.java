/*
 * Turns a table of daily colors into a clickable color grid that plays as sound. setup loads each
 * CSV row's color and date into parallel arrays, and draw repaints the grid, the 40 selected color
 * bars, the playhead and a piano roll every frame. A grid click copies 40 consecutive colors from
 * the clicked cell, turns each color's red, green and blue into three pitches, and builds a
 * SoundCipher phrase with one callback per note; clicking the play button then starts it.
 * handleCallbacks moves the playhead and note marker as callbacks arrive, and draw samples screen
 * pixels so grid clicks are ignored while playback is shown.
 */
import arb.soundcipher.SCScore;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.Table;
import processing.data.TableRow;

public class chromapost_sound_2 extends PApplet {

SCScore score;
PFont font;
Table table;

int n=-1;
/**
 * 2939 is the 100-by-29 grid's 2900 cells plus 39, so a 40-color window starting at the last cell,
 * 2899, still ends inside the array at 2938.
 */
int numcol = 2939;
int colseq = 40;
int colseq3 = colseq*3;
float sq = 10;
float barx = 25, bary = 150, mar = barx*2;
int[] c = new int[numcol];
int[] sc = new int[colseq];
String[] days = new String[numcol];
String[] months = new String[numcol];
String[] monthsu = new String[numcol];
String[] years = new String[numcol];
String done;
String firstdate, lastdate;
int white = color(255);
int starttest;

//variables for grid of colors
float y, x, u = 10, v = 10, w =10, h = 10;
int s=100, r=29;

int cell;
float xrect, yrect;

/**
 * 121 slots: three notes per selected color plus one silent closing note at index 120.
 */
float[] pitches = new float[colseq*3+1];
float[] dyn = new float[colseq*3+1];
float[] dur = new float[colseq*3+1];
float[] art = new float[colseq*3+1];
float[] pan = new float[colseq*3+1];
float re, gr, bl;
float[] pitches1a = new float[colseq];
float[] pitches2a = new float[colseq];
float[] pitches3a = new float[colseq];
float[] pitches1 = new float[colseq];
float[] pitches2 = new float[colseq];
float[] pitches3 = new float[colseq];
float low = 21;
float high = 108;
int keys = PApplet.parseInt(high-low)+1;
float keysd = 2;
int keyline = color(50);
int keyf = color(120);
int keyff = color(255);
float keyw = barx/3;
float playheadx, notex, notey;
/**
 * -256*256*256+1 is an opaque color one step above black, so a pixel painted with it no longer
 * compares equal to black.
 */
int contp = -256*256*256+1;
float contpx, contpy = 400-mar;
int contpp;
int black = color(0);

PImage footer, play;

int count, controol;
int playing = 1;
int notplaying = 0;
int state;

public void setup() {

  background(0);

  font = loadFont("GothamRounded-Book-12.vlw");

  playheadx=-barx;
  notex=-keyw;
  notey = -mar-mar;
  xrect=-100;
  yrect=-100;
  contpx=-100;
  
  table = loadTable("8years-plus17days.csv", "header");

  // n starts at -1 so the first row lands at index 0; the table must have at most numcol rows, and
  // any rows it lacks leave color 0 and null dates. Prefixing ff makes each hex color fully
  // opaque.
  for (TableRow row : table.rows()) {
    n++;
    c[n]=unhex("ff"+row.getString("color"));  
    days[n]=row.getString("day");
    months[n]=row.getString("month");
    monthsu[n]=months[n].toUpperCase();
    years[n]=row.getString("year");
  }
  noStroke();

  for (int x=0; x<colseq; x++) {
    sc[x]=color(255);
  }
  
  footer = loadImage("footer.png");
  play = loadImage("play.png");
  image(footer, 0, height-mar);

  count=0;
  firstdate = " ";
  lastdate = " ";
}

public void draw() {
  
  // Screen pixel inside the first color bar; it stays white until a grid click fills sc[0] with a
  // non-white color, and the play button is gated on that.
  starttest=get(65, 500);
  
  if ((mouseY>=mar) && (mouseY<r*h+mar) && (mouseX>=mar) && (mouseX<width-mar) && (contpp==black)) {
    cursor(CROSS);
  } else if ((mouseY>=380)&&(mouseY<=410)&&(mouseX>=width/2-15)&&(mouseX<=width/2+15)&&(starttest!=white)&&(contpp==black)) {
    cursor(HAND);
  } else {
    cursor(ARROW);
  }

  pushMatrix();
  translate(mar, mar);

  // Example: i=312 matches row j=3, giving y=30 and x=3120-3000=120.
  for (int i=0; i<s*r; i++) {

    noStroke();

    x = i*u;

    for (int j=0; j<r+1; j++) {

      if ((i>=j*s) && (i<(j+1)*s)) {
        y=j*v;
        x=x-u*(j*s);
      }
    }

    fill(c[i]);
    rect(x, y, w, h);
  }
  
  for (int x=0; x<colseq; x++) {
    stroke(0); strokeWeight(1); fill(sc[x]); rect(x*barx, 400, barx, bary);
  }
  noFill(); stroke(255); strokeWeight(1); rect(xrect, yrect, 9, 9);
  
  // The background is never cleared, so these black rectangles erase the playhead strip, its
  // margins and the indicator square's spot before each is redrawn.
  noStroke(); fill(0); rect(0, 374, width-(2*mar), barx);
  stroke(0); fill(255); rect(playheadx, 394, barx, 5);
  fill(0); rect(-mar, 374, mar, mar);
  noStroke(); fill(0); rect(width-mar-mar, 374, mar, mar);
  fill(0); stroke(0); rect(40-mar, 387-mar, 25, 25);
  
  fill(contp); noStroke(); rect(contpx, contpy, 5, 5);
  
  // Read after the indicator square is drawn at screen (50,400): black when idle, contp once a
  // callback sets contpx to 0, which blocks grid clicks.
  contpp = get(50, 400);
  
  // The white marker is never erased, so played notes stay lit until a new grid click repaints the
  // roll.
  noStroke(); fill(255); rect(notex, notey, keyw, keysd);
  fill(0); rect(-mar, 610-mar, mar, keys*keysd);
  for (int x=0; x<keys+1; x++) {stroke(keyline); line(0, (x*keysd)+610-mar, width-(2*mar), (x*keysd)+610-mar);}
  
  noStroke(); fill(255);
  
  textFont(font); textSize(12); textAlign(LEFT); text(firstdate, 0, 434-mar);
  textAlign(RIGHT); text(lastdate, (colseq*barx), 434-mar);

  popMatrix();
}

public void mousePressed() {
    if ((mouseY>=mar) && (mouseY<r*h+mar) && (mouseX>=mar) && (mouseX<width-mar) && (contpp==black)) {
    image(play, (width/2)-15, 380);
    score = new SCScore();
    score.tempo(600.0);
    score.addCallbackListener(this);
    // Example: a click at (175,80) gives floor(12.5)+3*100=312; xrect below snaps 175 to 120, the
    // same column times 10.
    cell = floor((mouseX-mar)/sq)+(floor((mouseY-mar)/sq))*s;
    firstdate = days[cell]+" "+monthsu[cell]+" "+years[cell];
    lastdate = days[cell+colseq-1]+" "+monthsu[cell+(colseq-1)]+" "+years[cell+(colseq-1)];
    for (int x=0; x<colseq; x++) {
      sc[x]=c[x+cell];
    }
    xrect = mouseX - mouseX%10 - mar;
    yrect = mouseY - mouseY%10 - mar;

    for (int x=0; x<colseq; x++) {
      re = red(sc[x]);
      // map sends a channel value of 0 to pitch 21 and 255 to 108; 128 gives about 64.67, which
      // the next loop rounds to 65.
      pitches1a[x] = map(re, 0, 255, low, high);
      gr = green(sc[x]);
      pitches2a[x] = map(gr, 0, 255, low, high);
      bl = blue(sc[x]);
      pitches3a[x] = map(bl, 0, 255, low, high);
    }

    for (int x=0; x<colseq; x++) {
      pitches1[x] = round(pitches1a[x]);
      pitches2[x] = round(pitches2a[x]);
      pitches3[x] = round(pitches3a[x]);
    }

    for (int x=0; x<colseq; x++) {
      pitches[3*x] = pitches1[x];
      pitches[3*x+1] = pitches2[x];
      pitches[3*x+2] = pitches3[x];
    }

    // The closing note has pitch 0 and dynamic 0, so it is silent and only carries the end
    // callback.
    pitches[colseq*3]=0;    
    for (int x=0; x<colseq*3; x++) {
      dyn[x] = 100;
      dur[x] = 1;
      art[x] = 1;    
      // 127/(colseq*3) is integer division, 127/120 = 1, so pan runs from 0 to 119.
      pan[x] = x*(127/(colseq*3));
    }  
    dyn[colseq*3]=0;
    dur[colseq*3]=1;
    art[colseq*3]=1;
    pan[colseq*3]=0;
    
    // The phrase starts at beat 1 and each note lasts one beat, so note i begins at beat i+1,
    // where its callback is placed.
    score.addPhrase(1.0, 0, 0, pitches, dyn, dur, art, pan);
    for ( int i = 0; i < colseq3+1; i++ ) {
      int id;
      if ( i%3 == 0 && i != colseq3 )
        id = 1; // first note of a color
      else if ( i == colseq3 )
        id = 2; // end of phrase
      else
        id = 3; // remaining notes of a color
      score.addCallback(i+1, id);
    }
    // Repaints the piano roll: pitch 108 sits at y 610 and pitch 21 at 784, two pixels per key.
    noStroke(); fill(0); rect(0, 610, width, keys*keysd);
    for (int x=0; x<colseq3; x++) {
      noStroke(); fill(keyf); rect(x*keyw+mar, 610+((high-pitches[x])*keysd), keyw, keysd);
      }
    }
    
    // This area matches the play image drawn at (width/2-15, 380); a non-white starttest means a
    // grid click has already built score.
    if ((mouseY>=380)&&(mouseY<=410)&&(mouseX>=width/2-15)&&(mouseX<=width/2+15)&&(starttest!=white)&&(contpp==black)) {
      playheadx=-barx;
      score.play();
    }
}

public void keyPressed() {
  if ((key=='s' || key=='S') && score != null) {
    score.stop();
    handleCallbacks(2);
  }
  if (key=='p' || key=='P') {
    saveFrame("screengrab.png");
  }
}

public void handleCallbacks( int callbackID )
{
  if ( callbackID == 1 )
  {
    // The playhead starts at -barx, so the first color's callback moves it onto bar 0.
    playheadx=playheadx+barx;
    contpx=0;
  }
  if ( callbackID == 2 )
  {
    playheadx=-barx;
    count = 0;
    notex=-keyw;
    contpx=-100;
  }
  
  if ( callbackID == 1 || callbackID == 3 )
  {
    notex=notex+keyw;
    // count follows the notes in phrase order; subtracting mar offsets the translation that draw
    // applies.
    notey = 610+((high-pitches[count])*keysd)-mar;
    count = count+1;  
  }

}

public void settings() {
  size(1100, 887);
}

public static void main(String[] passedArgs) {
  String[] appletArgs = {"chromapost_sound_2"};
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
